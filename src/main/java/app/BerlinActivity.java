package app;

/**
 * Berlin project main activity: the game activity of the Berlin application
 */
public class BerlinActivity extends BaseActivity {
}

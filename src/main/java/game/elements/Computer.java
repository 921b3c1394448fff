package game.elements;

/**
 * A computer-controlled consumer of food items (the type of FoodItem.consumer).
 */
public class Computer {
}

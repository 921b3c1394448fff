/*
 * Builds the Berlin game's sprites: multi-texture creatures, traffic items, structures and bonus
 * food. Each factory method picks a texture from BerlinGame.helper() by type, creates the element
 * and sets its colours, size and z-order. For traffic items it also sets speed and attaches a
 * TrafficMover that decides the path. The steps that read the mover's velocity and position run
 * after the path has been set. Three of the methods catch any exception, log it and return what
 * they built so far; createBonusFood catches nothing.
 */
package game;

import android.graphics.Color;

import app.CoreApplication;

import display.gl.BitmapTexture;
import display.gl.MultisegmentTexture;

import game.elements.Creature;
import game.elements.Food;
import game.elements.FoodItem;
import game.elements.MultitexCreature;
import game.elements.PowerStructure;
import game.elements.Structure;
import game.elements.Traffic;
import game.elements.TrafficItem;
import game.movement.TrafficMover;

import java.util.Locale;

/**
 *
 * SpriteFactory pro berlinske elementy - potomek SeattleSpriteFactory. Krome textur nastavuje
 * i barvy, velikost, rychlost a pohyb elementu.
 *
 */
public class BerlinSpriteFactory extends SeattleSpriteFactory
{     
    /**
     * Only ZEPPELIN, ZEPPELIN_GROSS and BALLON0 get a texture, so every other type returns null
     * before any object is made. On an exception the error is logged and the current value of
     * multit is returned.
     */
    public static MultitexCreature createMultiCreature(Creature.Type type)
    {
        MultitexCreature multit = null;
        try
        {
            MultisegmentTexture texture=null;
            switch (type)
            {
                case ZEPPELIN:
                case ZEPPELIN_GROSS:
                    texture=BerlinGame.helper().tex_zeppelin; break;
                case BALLON0:   texture=BerlinGame.helper().tex_ballon0; break;
                default: break;
            }
            // Also covers a listed type whose helper texture field is still null.
            if (texture==null) return null;
            
            multit = new MultitexCreature(type);
            multit.setTexture(texture);
            multit.setName(type.toString().toLowerCase());
            multit.setGraphicSize(type.getSize());
            // Every multi creature goes on the fixed layer 33, whatever its type.
            multit.setzOrder(33);
            // Called last, after texture and graphic size are set.
            multit.initRendering();
    
            CoreApplication.logMsg(String.format("createMultiCreature(): %s created.",multit.getName()));
        }
        catch (Exception ex) { CoreApplication.logMsg(String.format(Locale.ENGLISH, "BerlinSpriteFactory.createMultiCreature(%s) err=%s", type.toString(), ex.getMessage()),true); }
        return multit;
    }

    
    /**
     * Types without a case in the texture switch return null. pref_direction is only handed to the
     * mover for land-style types; balloons and zeppelins ignore it.
     */
    public static TrafficItem createTrafficItem(TrafficItem.Type type, Traffic traffic, int pref_direction)
    {
        TrafficItem titem = null;
        try
        {
            MultisegmentTexture texture=null;
            switch (type)
            {
                case CHODEC:    texture=BerlinGame.helper().tex_chodec; break;    
                case KOLO:      texture=BerlinGame.helper().tex_kolo; break;    
                case MOTORKA:   texture=BerlinGame.helper().tex_motorka; break;    
                case TUKTUK:    texture=BerlinGame.helper().tex_tuktuk; break;
                case AUTO:      texture=BerlinGame.helper().tex_auto3; break;
                case AUTOBUS:   texture=BerlinGame.helper().tex_auto4; break;
                case TATRA:     texture=BerlinGame.helper().tex_auto5; break;
                case JEZDEC:    texture=BerlinGame.helper().tex_jezdec; break;
                case POVOZ:     texture=BerlinGame.helper().tex_wagen; break;
                case VELOCIPED: texture=BerlinGame.helper().tex_velo; break;
                // Each balloon picks one of two textures with equal chance.
                case BALON:     texture=CoreApplication.rand.nextInt(2) == 0 ? BerlinGame.helper().tex_ballon0 : BerlinGame.helper().tex_ballon1; break;
                case ZEPPELIN:  texture=BerlinGame.helper().tex_zeppelin; break;
                case ZEPPELIN_GROSS: texture=BerlinGame.helper().tex_zeppelin; break;
                default: return null;
            }

            titem = new TrafficItem(type, traffic);
            titem.setTexture(texture);
            // The layer is the type's base plus 0 to 2 at random, with 88 more for AIR items. For
            // LAND items moving horizontally this value is replaced further down by one derived
            // from screen height.
            titem.setzOrder(type.getzOrder() + CoreApplication.rand.nextInt(3) + (type.getCategory() == TrafficItem.Category.AIR ? 88 : 0));
            titem.initRendering();
            // Vertical balloons call elementEnter again later with 5.0.
            titem.elementEnter(1.0);
            // One mover is both stored on the item and registered as a game step object. The later
            // switches configure this same instance.
            TrafficMover anim = new TrafficMover(titem);
            titem.setTrafficMover(anim);
            titem.addGameStepObject(anim);
            
            switch (type)
            {
                case CHODEC:
                case KOLO:
                case VELOCIPED: titem.setColorTriple(0xc0c0c080,Color.YELLOW,Color.YELLOW); break;

                case MOTORKA:
                case JEZDEC:
                case POVOZ:     titem.setColorTriple(0xffffc060,Color.YELLOW,Color.YELLOW); break;

                case TUKTUK:
                case AUTO:
                case AUTOBUS:
                    // Three palettes, each with chance 1/3.
                    switch (CoreApplication.rand.nextInt(3))
                    {
                        case 0: titem.setColorTriple(0xffffc060,Color.WHITE,Color.YELLOW); break;
                        case 1: titem.setColorTriple(0xff0060a0,Color.WHITE,Color.YELLOW); break;
                        case 2: titem.setColorTriple(0xff904040,Color.WHITE,0xffc0c000); break;
                    }
                    break;
                case TATRA: titem.setColorTriple(0xffc06040,0xffffc060,0xff806060); break;                    
                case BALON:
                    // BALON has no break after this switch, so it falls into the zeppelin switch.
                    // A balloon gets two setColorTriple calls, and the zeppelin pick is the one
                    // that stays.
                    switch (CoreApplication.rand.nextInt(3))
                    {
                        case 0: titem.setColorTriple(0xffffc0a0,0xffff8000,0xffff8000); break;
                        case 1: titem.setColorTriple(0xffc0a0ff,0xffff8000,0xffff8000); break;
                        case 2: titem.setColorTriple(0xff80ffa0,0xff4000ff,0xffff8000); break;
                    }
                    // pokracuje dal na barvy vzducholodi
                    
                case ZEPPELIN:
                case ZEPPELIN_GROSS:
                    switch (CoreApplication.rand.nextInt(3))
                    {
                        case 0: titem.setColorTriple(0xffffc080,0xffffffc0,Color.GREEN); break;
                        case 1: titem.setColorTriple(0xfec080ff,0xff80ff00,0xffff8000); break;
                        case 2: titem.setColorTriple(0xff80a0c0,0xff40ff80,0xffff8000); break;
                    }
                    break;
            }         
            
            // Nahodna velikost +-10 %
            float bsize=type.getSize();
            // nextFloat is in [0,1), so the multiplier is in [0.9,1.1). For example, 0.75 gives 1
            // + 0.5 * 0.1 = 1.05, and a base size of 40 becomes 42.
            float rndSizeMultiplier = 1.0f + ((CoreApplication.rand.nextFloat() * 2) - 1) * 0.1f;
            float size = bsize * rndSizeMultiplier;
            // Width and height get the same value, so the sprite keeps a square standard size.
            titem.setStandardSize(size,size);
            
            // Every type that passes the texture switch has a case here, so each item gets a base
            // speed before the jitter below.
            switch (type)
            {
                case CHODEC: titem.setSpeed(27); break;
                    
                case KOLO:
                case VELOCIPED:
                case POVOZ:
                    titem.setSpeed(44); break;
                    
                case MOTORKA:
                case TUKTUK:
                    titem.setSpeed(47); break;
                    
                case AUTO: titem.setSpeed(60); break;
                case AUTOBUS:
                case TATRA:  titem.setSpeed(55); break;
                case JEZDEC: titem.setSpeed(33); break;
                    
                case BALON: titem.setSpeed(31); break;
                case ZEPPELIN: titem.setSpeed(33); break;
                case ZEPPELIN_GROSS: titem.setSpeed(44); break;
            }            
            
            // Rozkmitame rychlost o par procent, abychom po silnici nejeli 0123456...
            float rspeed = titem.getSpeed();
            // Same scheme as the size jitter but ±20%, giving [0.8,1.2). For AUTO at 60 with
            // nextFloat 0.25, the multiplier is 1 - 0.1 = 0.9, giving speed 54.
            float rndSpeedMultiplier = 1.0f + ((CoreApplication.rand.nextFloat() * 2) - 1) * 0.2f;
            titem.setSpeed(rspeed * rndSpeedMultiplier);

            // Sets the path. Land types move horizontally in the preferred direction, and
            // zeppelins move horizontally higher up with a gentler wave.
            switch (type)
            {
                case CHODEC:
                case KOLO:            
                case MOTORKA:
                case TUKTUK:
                case AUTO:
                case AUTOBUS:
                case TATRA:
                case JEZDEC:
                case POVOZ:
                case VELOCIPED:  
                    titem.initFlutter(2, 0.01f, 1.5f, 1.5f);
                    anim.setPreferredDirection(pref_direction);
                    anim.goHorizontal(GameHelper.GAME_HEIGHT, 80,GameHelper.GAME_HEIGHT,120);
                    anim.setWavy(1.0, 5);
                    break;

                case ZEPPELIN:
                case ZEPPELIN_GROSS:
                    titem.initFlutter(3, 0.03f, 0.1f, 0.2f);
                    anim.goHorizontal(GameHelper.GAME_HEIGHT * 0.3f, GameHelper.GAME_HEIGHT/ 4.0f,GameHelper.GAME_HEIGHT *0.25f, GameHelper.GAME_HEIGHT/ 4.0f);
                    anim.setWavy(0.5, 20);
                    break;
                // Only BALON reaches this default, since all other types are listed above. Half of
                // balloons drift horizontally and half move vertically.
                default:
                    titem.initFlutter(7, 0.04f, 0.3f, 0.5f);
                    if (CoreApplication.rand.nextInt(2)==0)
                    {
                        anim.goHorizontal(GameHelper.GAME_HEIGHT / 2.0f, GameHelper.GAME_HEIGHT / 2.0f,GameHelper.GAME_HEIGHT / 3.0f,GameHelper.GAME_HEIGHT / 3.0f);
                        anim.setWavy(0.5, 37);
                    }
                    else
                    {
                        titem.elementEnter(5.0);
                        anim.goVertical(250, 500, 0, 1000, GameHelper.GAME_HEIGHT / 2.0f, 0);
                        anim.setWavy(0.5, 51);
                    }
                    break;
            }
            
            // Must follow the path switch, because velocity and position come from the mover set
            // up there. BALON is not listed, so balloons are never flipped.
            switch (type)
            {
                case CHODEC:
                case KOLO:
                case MOTORKA:
                case TUKTUK:
                case AUTO:
                case AUTOBUS:
                case TATRA:
                case JEZDEC:                    
                case POVOZ:
                case VELOCIPED:
                case ZEPPELIN:
                case ZEPPELIN_GROSS:
                    if (anim.getEffectVelocity().x < 0)
                    {
                        // Jedeme zprava doleva
                        titem.setFlipX(true);
                    }
                    // For a LAND item the layer becomes y / 13 truncated, so lower items draw on
                    // higher layers; y = 520 gives 40. This overrides the random layer set
                    // earlier.
                    if (anim.isHoriz())
                    {
                        // Taky podle nej nastavime vrstvu
                        if (titem.getCategory() == TrafficItem.Category.LAND) titem.setzOrder((int)(anim.getEffectPos().y / 13.0f));
                    }
                    break;
            }

            CoreApplication.logMsg(String.format("createTrafficItem(): %s created.", titem.getName()));
        }
        catch (Exception ex) { CoreApplication.logMsg(String.format(Locale.ENGLISH, "BerlinSpriteFactory.createTrafficItem(%s) err=%s", type.toString(), ex.getMessage()),true); }
        return titem;
    }

    

    /**
     * Every type gets a Structure, but only the five listed have a texture; the others pass null
     * to setTexture. The four power types become PowerStructure.
     */
    public static Structure createStructure(Structure.Type type)
    {
        Structure structure = null;
        try
        {
            MultisegmentTexture texture=null;
            switch (type)
            {
                case STOZAR0: texture=BerlinGame.helper().tex_stozar0; break;
                case STOZAR1: texture=BerlinGame.helper().tex_stozar1; break;
                case NUCLEAR_PLANT: texture=BerlinGame.helper().tex_plant0; break;
                case REFINERY: texture=BerlinGame.helper().tex_plant1; break;
                case VETRAK0: texture=BerlinGame.helper().tex_vetrak0; break;
                default: break;
            }

            switch (type)
            {
                case STOZAR0:
                case STOZAR1:
                case NUCLEAR_PLANT:
                case REFINERY:
                    structure = new PowerStructure(type);
                    break;
                default:
                    structure = new Structure(type);
                    break;
            }
                
            // && nastavime barvu a transparentnost taky
            int old_color=0;
            // One random number is drawn for every type, but only NUCLEAR_PLANT and REFINERY use
            // the result.
            switch (CoreApplication.rand.nextInt(5))
            {
                case 0: old_color=0xe0ffc060; break;
                case 1: old_color=0xe0ffffc0; break;
                case 2: old_color=0xd0ffa040; break;
                case 3: old_color=0xffff40c0; break;
                case 4: old_color=0xe040ffc0; break;
            }
            switch (type)
            {
                case STOZAR0:
                case STOZAR1:
                    structure.setColorTriple(0xff608080,0xffffffc0,Color.GREEN);
                    break;

                case NUCLEAR_PLANT:
                    structure.setColorTriple(0x80404060,0x604080a0,old_color);
                    break;

                case REFINERY:
                    // The mask keeps the colour bits and caps the alpha byte. For example,
                    // 0xe0ffc060 becomes 0x80ffc060 and 0xffff40c0 becomes 0x8fff40c0.
                    structure.setColorTriple(0x80404060,0x604060a0,0x8fffffff & old_color);
                    break;

                case VETRAK0:
                    structure.setColorTriple(0xff608080,0xffa0e0ff,0xff00ffff);
                    break;

                // Types without a case keep their default colours.
                default:
                    break;
            }    
            
            structure.setTexture(texture);
            structure.setName(type.toString().toLowerCase());
            structure.setzOrder(2);
            structure.initRendering();
        } catch (Exception ex) { CoreApplication.logMsg(String.format(Locale.ENGLISH, "BerlinSpriteFactory.createStructure(%s) err=%s", type.toString(), ex.getMessage()),true); }
        return structure;        
    }

    
    /**
     * texture.name is read for every type, so texture must not be null even when type is not PART.
     * Only PART uses the texture as the element and takes its name. Nothing here catches
     * exceptions, unlike the other factory methods.
     */
    public static FoodItem createBonusFood(Food.Type type, BitmapTexture texture)
    {
        FoodItem result=new FoodItem();
        result.setType(type);
        if (type==Food.Type.PART)
        {
            result.setGlElement(texture);
            result.setName(texture.name);
        }
        if (texture.name.contains("stozar")) result.setColor(Color.GREEN);
        // If a name contains both strings, blue is set last and wins.
        if (texture.name.contains("vetrak")) result.setColor(Color.BLUE);

        // Vertical offset is fixed at 3. Horizontal amplitude falls in [3,4), both phases in
        // [0,2π), float amplitude in [2.3,2.5) and float velocity in [2.3,4.0).
        float deltaY=3, amplitudeX=3+CoreApplication.rand.nextFloat(), phaseY=CoreApplication.rand.nextFloat()*2*(float)Math.PI, phaseX=CoreApplication.rand.nextFloat()*2*(float)Math.PI, floatAmplitude=2.3f+CoreApplication.rand.nextFloat()*0.2f, floatVelocity=2.3f+CoreApplication.rand.nextFloat()*1.7f;
        result.initFlutterEffect(deltaY, amplitudeX, phaseY, phaseX, floatAmplitude, floatVelocity);        
        
        return result;
    }    
}

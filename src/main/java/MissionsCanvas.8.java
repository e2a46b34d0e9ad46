import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game screen that holds mission progress, level setup, key mapping and the RMS save.
 */
public final class MissionsCanvas extends Canvas implements Runnable {

    private static final int STATE_IDLE = 0;
    private static final int STATE_WALKING = 1;
    private static final int STATE_ATTACK = 2;
    private static final int STATE_ATTACK_ALT = 3;
    private static final int STATE_ATTACK_CHARGED = 4;

    private static final int FLAG_DISABLE_TIMER = 128;
    private static final int FLAG_LIVES_LIMIT = 512;
    private static final int ITEM_LASER = 32768;

    private static final int TEXT_CHARACTER_NAMES_INDEX = 54;

    private static final int DEFAULT_CHARACTER = 2;
    private static final int ALT_LEVEL = 1;
    /**
     * Config row used for level 1 until its cell is opened.
     */
    private static final int DEMO_LEVEL = 52;

    private static final int CELL_UNLOCKED = 1;
    private static final int CELL_OPENED = 3;

    private boolean paused = false;

    private int frame = 0;
    private int screenWidth;
    private int screenHeight;
    private int cameraX;
    private int bandHeight;
    private int offsetX;
    private String message;
    private int frameCount;
    private long frameStart;
    private long elapsedTime;
    private long elapsedTime2;
    private long idleTime;
    private int frameDelta;
   private static String saveStoreName = "re2d2";
   private static String langStoreName = "lang";
    private String[] labels2;
    public byte difficulty2 = 2;
    private boolean soundOn = true;
    private boolean dirty2;
    private byte prevState;
    private byte prevAction;
    private boolean started = true;
    private long saveValue;
    /**
     * Same width as the text packSaveValue writes.
     */
    private byte[] saveBytes = new byte[13];
    private Image background;
    private Image[] spriteImages;
    private Image[] iconImages;
    private Image backdropImage;
     private Image consumeSkip;
    private Image buttonImage;
   private Image bannerImage2;
    private byte screenId;
    private byte nextState;
    private boolean bossDefeated;
    private boolean cutsceneActive;
    private byte combo;
    private int actionState;
    private int lastAction = -1;
    private int currentSlot = 2;
    private int targetX;
    private int targetY;
    private int maxAmmo = 10;
    private boolean active;
    private int ammoCount;
    private boolean dead;
    private int moveDirection = 0;
    private byte flags = 0;
    private int displaySlot;
    private int characterIndex;
    private int chosenIndex;
    private int flashMode;
    private byte ammo;
    private byte coinCount;
    private byte coinsB;
    private byte armor;
    private int health;
    private byte progressBits;
    private byte itemFlag;
    private byte difficulty;
    private boolean blinking;
    private boolean[] cellFlags;
    private byte altIndex;
    private byte lastMission;
    private long elapsedMillis;
    private int levelFlags;
    private int baseDamage;
    private int bgSpeed;
    private byte bonusTimer;
    private byte coinsPicked;
    private byte extraLives;
    private boolean isTouching;
    private boolean hasBonus;
    private byte gemsPicked;
    private int moveCount = 0;
    private int hits;
    private int completed;
    private static int frameSkip;
    private int cursorIndex;
    private byte[] channelVolume = new byte[3];
    private byte[] cellKinds;
    private byte completionPercent;
    private static com.capcomeuro.midp.SpriteLoader textRenderer;
    private static int fontId;
    private static int fontSize;
    private String[] strings;
    private byte lastMenu;
    private String[] allNames;
    private int cooldownCounter;
    private boolean[] keysDown;
    private int fadeStep;
    private int fadeMax;
    private int keyReleasedCode;
    private byte direction;
    private int pickTimer;
    private boolean finished;
    private boolean flipped;
    private int pixelStep;
    private int lives2;
    private int comboCount;
    private int anchorX;
    private int anchorY;
    private int cellSize;
    private static boolean busy;
    
    private void startLevel()
    {
        try {
            resetUnits();
            // Clears held keys so none carry over from the previous screen.
            for(int i=0; i<this.keysDown.length; i++) {
                this.keysDown[i] = false;
            }

            this.fadeStep = 0;
            clearParticles();
            this.background = null;

            KeyMap.pause(20L);
            this.hits = 0;

            // This runs before the DEMO_LEVEL swap, so level 1 always uses the character picked in
            // the menu, opened or not.
            if (altIndex == 1){
                this.characterIndex = this.chosenIndex; 
            } else { 
                this.characterIndex = levelConfigs[altIndex][2]; 
            }

            // Level 1 takes its settings from row DEMO_LEVEL until its cell is opened. altIndex is
            // switched here and switched back further down, so every levelConfigs lookup in
            // between reads row 52.
            if (altIndex == 1 && cellKinds[1] != CELL_OPENED){
                altIndex = DEMO_LEVEL;
            }
            
            this.levelFlags = levelConfigs[altIndex][8];
            
            int i = levelConfigs[altIndex][1]; 
            MissionsCanvas canvasRef = this;
            
            try {
                // If the image is missing, background stays null from the reset above.
                canvasRef.background = Image.createImage(new StringBuffer().append("/res/").append(canvasRef.message).append("/bg").append(i).append(".png").toString());
            } catch (Exception e) {
            }
 
            if (this.hasLevelFlag(FLAG_DISABLE_TIMER)) {
                // With the timer off, the config value becomes the bonus timer and frameSkip is
                // parked at 1000. The byte cast wraps values above 127.
                this.bonusTimer = (byte)levelConfigs[altIndex][3];
                
                frameSkip = 1000;
            } else {
                frameSkip = levelConfigs[altIndex][3];
                this.bonusTimer = 0;
            }

            this.bgSpeed = levelConfigs[altIndex][4]; 
            // Config value times 130, so 3 gives 390.
            this.baseDamage = levelConfigs[altIndex][5] * 130; 
            this.health = levelConfigs[altIndex][6];
            
            // In lives mode, column 7 is the life count and the clock starts at 0. Otherwise
            // column 7 seeds elapsedMillis and extraLives keeps its old value.
            if (this.hasLevelFlag(FLAG_LIVES_LIMIT)) {
                this.extraLives = (byte)levelConfigs[altIndex][7];
                this.elapsedMillis = 0L;
            } else {
                this.elapsedMillis = levelConfigs[altIndex][7];
            }
            
            this.coinsPicked = 0;
            this.ammo = 0;
            updateEnergy();  

            if (this.hasLevelFlag(4)) {
                scheduleSpawnDelay(); 
            }

            if (this.hasLevelFlag(16)) {
                for(int unitIndex=0; unitIndex<5; unitIndex++) {
                    initUnit(unitIndex, levelScripts[levelConfigs[altIndex][0]][unitIndex][0][0], spawnPoints[levelScripts[levelConfigs[altIndex][0]][unitIndex][0][1]][0], spawnPoints[levelScripts[levelConfigs[altIndex][0]][unitIndex][0][1]][1], levelScripts[levelConfigs[altIndex][0]][unitIndex][0][2], -1);
                }
                updateAttackState();
            }

            // This reinitialises unit 2 over what the flag-16 loop made, as type 8 when the
            // ITEM_LASER bit is set and type 5 otherwise.
            if (this.hasLevelFlag(32)) {
                initUnit(2, this.hasLevelFlag(ITEM_LASER) ? 8 : 5, spawnPoints[levelScripts[levelConfigs[altIndex][0]][2][0][1]][0], spawnPoints[levelScripts[levelConfigs[altIndex][0]][2][0][1]][1], levelScripts[levelConfigs[altIndex][0]][2][0][2], 0);
            }

            
            // Puts the cursor back on level 1 after the row-52 lookups, so progress code never
            // sees 52.
            if(altIndex == DEMO_LEVEL) {
                altIndex = ALT_LEVEL;
            }
            
            completed = 0;
            moveCount = 0;
            cooldownCounter = 0;
            flashMode = 0;
            isTouching = false;
            cutsceneActive = false;
            bossDefeated = false;
            nextState = 0;
            direction = 0;
            gemsPicked = 0;
            blinking = false;
            hasBonus = false;
            flags = 0;
            currentSlot = DEFAULT_CHARACTER;
            displaySlot = DEFAULT_CHARACTER;
            moveDirection = 0;
            lastAction = 0;
            actionState = 0;
            pickTimer = 0;
            finished = false;
            flipped = false;
            pixelStep = 0;
            lives2 = 0;
            comboCount = 0;
            anchorX = 0;
            anchorY = 0;
            cellSize = 0;
            finishLevelSetup();
        } catch (Exception e) {
        }        
    }

    private boolean hasLevelFlag(int flag) {
        return(this.levelFlags & flag) != 0;
    }

    private void updateCompletion() {
        int completedCount = 0;
        for(int i=1; i<DEMO_LEVEL; i++) {
            if(cellKinds[i] == CELL_OPENED) {
                completedCount++;
            }
        }
        
        // Counts opened cells 1 to 51 against a base of 50. For example, 25 opened gives 50.
        completionPercent = (byte)(completedCount*100 / 50);
    }

    private byte countCompleted() {
        byte num = 0;
        // The last cell is never counted, and neither is any index above 50.
        for(int i=0; i<cellKinds.length-1; i++) {
            if((cellKinds[i] == CELL_UNLOCKED || cellKinds[i] == CELL_OPENED) && i <= 50) {
                num++;
            }
        }
        
        return num;
    }

    private boolean hasCurrentCell() {
        for(int i=1; i<DEMO_LEVEL; i++) {
            if(cellKinds[i] == CELL_OPENED) {
                return true;
            }
        }
        
        return false;
    }

    private void advanceLevel(byte level) {
        cellKinds[level] = CELL_OPENED;
        lastMission = level;
        
        // Only cells up to 50 are unlocked. After the last one the cursor stays on 50.
        byte nextLevel = (byte)(level + 1);
        if(nextLevel <= 50) {
            cellKinds[nextLevel] = CELL_UNLOCKED;
            altIndex = nextLevel;
        } else {
            altIndex = 50;
        }
    }

    private void buildPickupMessage() {
        try {
            String text = new StringBuffer().append(strings[57]).append(" :").append("\n").toString();
            int textIndex = -1;

            // an already collected pickup turns into a repeat reward (index 107)
            switch(altIndex) {
                case 10: 
                    if((1 & progressBits) != 0) {
                        coinsB = (byte)(coinsB+1);
                        textIndex = 107;
                        // cursorIndex follows the slot numbering of cellFlags in
                        // updateUnlockFlags, so 5 is the coinsB slot and 1 is progress bit 1.
                        cursorIndex = 5;
                        break;
                    }

                    progressBits = (byte)(progressBits | 1);
                    textIndex = 1;
                    cursorIndex = 1;
                    // chosenIndex is set only by the three character pickups. startLevel later
                    // uses it as the character on level 1.
                    chosenIndex = 1;
                    break;
                case 12: 
                    if((8 & progressBits) != 0) {
                        coinsB = (byte)(coinsB+1);
                        textIndex = 107;
                        cursorIndex = 5;
                        break;
                    }

                    progressBits = (byte)(progressBits | 8);
                    textIndex = 105;
                    cursorIndex = 12;
                    break;
                case 20: 
                    if((2 & progressBits) != 0) {
                        coinsB = (byte)(coinsB+1);
                        textIndex = 107;
                        cursorIndex = 5;
                        break;
                    }

                    progressBits = (byte)(progressBits | 2);
                    textIndex = 2;
                    cursorIndex = 2;
                    chosenIndex = 2;
                    break;
                case 26: 
                    if(this.hasItemFlag((byte)2)) {
                        coinsB = (byte)(coinsB+1);
                        textIndex = 107;
                        cursorIndex = 5;
                        break;
                    }

                    this.setItemFlag((byte)2);
                    textIndex = 101;
                    cursorIndex = 8;
                    break;
                case 30: 
                    if((4 & progressBits) != 0) {
                        coinsB = (byte)(coinsB+1);
                        textIndex = 107;
                        cursorIndex = 5;
                        break;
                    }

                    progressBits = (byte)(progressBits | 4);
                    textIndex = 3;
                    cursorIndex = 3;
                    chosenIndex = 3;
                    break;
                case 34: 
                    if(this.hasItemFlag((byte)4)) {
                        coinsB = (byte)(coinsB+1);
                        textIndex = 107;
                        cursorIndex = 5;
                        break;
                    }

                    this.setItemFlag((byte)4);
                    textIndex = 102;
                    cursorIndex = 9;
                    break;
                case 36: 
                    if(this.hasItemFlag((byte)8)) {
                        coinsB = (byte)(coinsB+1);
                        textIndex = 107;
                        cursorIndex = 5;
                        break;
                    }

                    this.setItemFlag((byte)8);
                    textIndex = 103;
                    cursorIndex = 10;
                    break;
                case 40: 
                    if(this.hasItemFlag((byte)1)) {
                        coinsB = (byte)(coinsB+1);
                        textIndex = 107;
                        cursorIndex = 5;
                        break;
                    }

                    this.setItemFlag((byte)1);
                    textIndex = 100;
                    cursorIndex = 7;
            }

            // Item texts 100 to 107 map to two fixed tables. For 105 these are strings[109] and
            // strings[126].
            if(textIndex >= 100) {
                text = new StringBuffer().append(text).append(strings[104+(textIndex-100)]).append("\n\n").append(strings[121+(textIndex-100)]).toString();
            } else if(textIndex != -1) {
                text = new StringBuffer().append(text).append(strings[textIndex+88]).append("\n").append(strings[textIndex+92]).append("\n").append(strings[textIndex+96]).append("\n\n").append(strings[58]).append("\n").append(strings[textIndex+100]).toString();
            }
            
            // For a level with no case here, textIndex stays -1 and only the heading line is
            // shown.
            this.labels2 = textRenderer.wrapText(text, 215, fontId, fontSize);    
        } catch (Exception e) {
        }        
    }

    private void updateUnlockFlags() {
        // Slot 0 is always available. Each other slot mirrors one progress bit, item bit or
        // counter, and its index matches the cursorIndex that buildPickupMessage sets.
        this.cellFlags[0] = true;
        this.cellFlags[1] = (1 & this.progressBits) != 0;
        this.cellFlags[2] = (2 & this.progressBits) != 0;
        this.cellFlags[3] = (4 & this.progressBits) != 0;
        this.cellFlags[4] = this.coinCount != 0;
        this.cellFlags[5] = this.coinsB != 0;
        this.cellFlags[6] = this.armor != 0;
        this.cellFlags[7] = this.hasItemFlag((byte)1);
        this.cellFlags[8] = this.hasItemFlag((byte)2);
        this.cellFlags[9] = this.hasItemFlag((byte)4);
        this.cellFlags[10] = this.hasItemFlag((byte)8);
        this.cellFlags[11] = (0x10 & this.progressBits) != 0;
        this.cellFlags[12] = (8 & this.progressBits) != 0;
        this.cellFlags[13] = this.hasItemFlag((byte)16);
    }

    private void applyDamage(int power) {
        if(difficulty == 2 && !hasLevelFlag(32)) {
            // Integer division, so 10 becomes 7 and 2 stays 2.
            power -= (power/3); 
        }
        
        this.health -= power;
        if(this.health < 0){
            this.health = 0;
        }
        
        // A hit during an active cooldown does not restart it.
        if(cooldownCounter == 0) { 
            cooldownCounter = 5;
        }
    }

    private void setItemFlag(byte item) {
        this.itemFlag |= item;
    }

    private boolean hasItemFlag(byte item) {
        return(this.itemFlag & item) != 0;
    }

    private void loadEndScreen() {
        try {
            if(this.bannerImage2 == null) {
                this.bannerImage2 = Image.createImage(new StringBuffer().append("/res/").append(this.message).append("/end.png").toString());
            }
        } catch (Exception e) {
        }
 
        this.labels2 = textRenderer.wrapText(strings[56], 215, fontId, fontSize);
    }

    private final void loadStrings(String[] out, String fileName, int idx, int count) {
        DataInputStream input = null;

        try {
            input = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/") .append(fileName).toString()));
            int i = 0;

            // Every one of these resource files starts with one header string, which is skipped.
            while(i < 1) {
                input.readUTF();
                ++i;
            }

            // Skips the earlier blocks, each count strings long, chosen by lastMenu. out must hold
            // at least count entries. If the read fails partway, the slots not reached keep their
            // old values.
            for(i = 0; i < count * this.lastMenu; ++i) {
                input.readUTF();
            }

            i = 0;
            while(i < count) {
                out[i] = input.readUTF();
                ++i;
            }
        } catch (Exception e) {
        } finally {
            if(input != null) {
                try {
                    input.close();
                }catch(Exception e) {
                }
            }
        }
    }

    private void loadAllNames() {
        DataInputStream input = null;
        this.allNames = new String[1];

        try {
            // Only the first string is read and uppercased. On failure allNames[0] stays null.
            input = new DataInputStream(this.getClass().getResourceAsStream("/all"));
            int i = 0;

            while(i < 1) {
                this.allNames[0] = input.readUTF();
                this.allNames[0] = this.allNames[0].toUpperCase();
                ++i;
            }
        } catch (Exception e) {
        } finally {
            if(input != null) {
                try {
                    input.close();
                }catch (Exception e) {
                }
            }
        }
    }

    private String loadBriefText(int index) {
        String briefingText = null;
        DataInputStream input = null;

        try {
            input = new DataInputStream(this.getClass().getResourceAsStream("/brief"));
            int i = 0;

            while(i < 1) {
                input.readUTF();
                ++i;
            }

            // Skips the blocks of the languages before lastMenu, for example 204 entries when
            // lastMenu is 2.
            for(i = 0; i < 102 * this.lastMenu; ++i) {
                input.readUTF();
            }

            i = 0;

            while(i < 102) {
                // Each language block holds 102 entries: 51 for the first pass and 51 more at
                // index+51. The later one overwrites the earlier, so for index 3 entry 54 is
                // returned.
                if(i != index && i != index + 51) {
                    input.readUTF();
                } else {
                    briefingText = input.readUTF();
                }

                // On screen 21 the read stops at the first entry, so the index+51 text is never
                // reached.
                if(this.screenId == 21 && i == index) {
                    break;
                }

                ++i;
            }
        } catch (Exception e) {
        } finally {
            if(input != null) {
                try {
                    input.close();
                }catch(Exception e) {
                }
            }
        }

        return briefingText;
    }

    private void showBriefing(int index) {
  
        try {
            String briefingText = this.loadBriefText(index);

            if(this.screenId == 37) {
                // For level 1 the character comes from chosenIndex, and otherwise from the
                // mission's config column 2.
                briefingText = new StringBuffer().append(briefingText).append("\n\n").append(this.strings[TEXT_CHARACTER_NAMES_INDEX]).append("\n").append(this.strings[88+(altIndex == 1 ? chosenIndex : this.levelConfigs[index][2])]).append("\n").append(this.strings[92+(altIndex == 1 ? chosenIndex : this.levelConfigs[index][2])]).append("\n\n").append(this.strings[58]).append("\n").append(this.strings[100+(altIndex == 1 ? chosenIndex : this.levelConfigs[index][2])]).toString();
            }

            this.labels2 = textRenderer.wrapText(briefingText, 216, fontId, fontSize);
        } catch (Exception e) {
        }
 
    }

    private boolean loadState() {
        RecordStore store = null;
        DataInputStream in = null;

        try {
            KeyMap.setStorageBusy(true);
            store = RecordStore.openRecordStore(saveStoreName, true);

            // An empty store, as on a first run, returns false and leaves every field as it was.
            if(store.getNumRecords() == 0) {
                KeyMap.setStorageBusy(false);
                boolean result = false;

                return result;
            }

            // Only record 1 is read. saveState deletes and recreates the store before adding, so
            // the single record it writes is always record 1.
            byte[] data = store.getRecord(1);
            
            in = new DataInputStream(new ByteArrayInputStream(data));
            // Field order and widths must match saveState exactly: nine single bytes, then
            // cellKinds, then the 13 saveBytes, then the optional extra block.
            this.lastMenu = in.readByte();
            this.difficulty2 = in.readByte();
            this.soundOn = in.readBoolean();
            this.progressBits = in.readByte();
            this.itemFlag = in.readByte();
            this.coinCount = in.readByte();
            this.armor = in.readByte();
            this.coinsB = in.readByte();
            this.lastMission = in.readByte();
            in.read(this.cellKinds);
            // The text must be turned back into saveValue before anything reads it.
            in.read(this.saveBytes);
            this.unpackSaveValue();
            if(KeyMap.hasExtraSaveData()) {
                DebugOverlay.readState(in);
            }

            // Returns true only after the whole record has been read.
            KeyMap.setStorageBusy(false);
        } catch (Exception e) {
            KeyMap.setStorageBusy(false);
            boolean result = false;

            return result;
        } finally {
            try {
                if(in != null) {
                    in.close();
                }

                if(store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }

    KeyMap.setStorageBusy(false);
    return true;
    }
    
    
    private void saveState() {
        KeyMap.setStorageBusy(true);
        RecordStore store = null;

        try {
            // Deleting first keeps the store at one record, which loadState expects to find as
            // record 1.
            RecordStore.deleteRecordStore(saveStoreName);
        } catch (Exception e) {
        }

        DataOutputStream dataOut = null;

        try {
            store = RecordStore.openRecordStore(saveStoreName, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(out);
            dataOut.writeByte(this.lastMenu);
            dataOut.writeByte(this.difficulty2);
            dataOut.writeBoolean(this.soundOn);
            dataOut.writeByte(this.progressBits);
            dataOut.writeByte(this.itemFlag);
            dataOut.writeByte(this.coinCount);
            dataOut.writeByte(this.armor);
            dataOut.writeByte(this.coinsB);
            dataOut.writeByte(this.lastMission);
            dataOut.write(this.cellKinds);
            // This must come before saveBytes is written, or the previous value is saved.
            this.packSaveValue();
            dataOut.write(this.saveBytes);
            // The extra block goes last and is written only under this check. loadState reads it
            // under the same check, so both must agree on it or the read runs short.
            if(KeyMap.hasExtraSaveData()) {
                DebugOverlay.writeState(dataOut);
            }

            byte[] theData = out.toByteArray();
            store.addRecord(theData, 0, theData.length);
        } catch (Exception e) {
        } finally {
            try {
                if(dataOut != null) {
                    dataOut.close();
                }

                if(store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }

        KeyMap.setStorageBusy(false);
    }

    // stores the value as 13 characters, padded with leading spaces
    private void packSaveValue() {
       String strValue = new StringBuffer().append("").append(this.saveValue).toString();
        while(true) {
            if(strValue.length() < 13) {
                strValue = new StringBuffer().append(" ").append(strValue).toString();
                continue;
            }
           
            for(int i = 0; i < 13; ++i) {
                this.saveBytes[i] = (byte)strValue.charAt(i);
            }

            return;
        }
    }
    
    private void unpackSaveValue() {
        String strValue = "";
        
        for(int i = 0; i < 13; ++i) {
            strValue = new StringBuffer().append(strValue).append((char)this.saveBytes[i]).toString();
        }

        // Removes the padding. A blank or non-numeric field loads as 0.
        strValue = strValue.trim();
      
        try {
            this.saveValue = Long.parseLong(strValue);
          
        } catch (NumberFormatException e) {
            this.saveValue = 0L;
   
        }

    
    
}

    private void resetProgress() {
        this.progressBits = 0;
        this.itemFlag = 0;
        this.coinCount = 0;
        this.armor = 0;
        this.coinsB = 0;
        this.lastMission = 0;
        this.characterIndex = 0;
        this.chosenIndex = 0;
        this.resetCellKinds();
        this.dirty2 = false;
        // The wipe is saved before altIndex and channelVolume are set, and those are not part of
        // the record.
        this.saveState();
        this.altIndex = ALT_LEVEL;
        this.channelVolume[0] = 1;
        this.channelVolume[1] = -1;
        this.channelVolume[2] = -1;
    }

    private static void saveLangCode(int languageCode) {
        RecordStore store = null;

        try {
            RecordStore.deleteRecordStore(langStoreName);
        } catch (Exception e) {
        }

        DataOutputStream dataOut = null;

        try {
            store = RecordStore.openRecordStore(langStoreName, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(out);
            // Its own store holds a single int, separate from the game save.
            dataOut.writeInt(languageCode);
            byte[] theData = out.toByteArray();
            store.addRecord(theData, 0, theData.length);
        } catch (Exception e) {
        } finally {
            try {
                if(store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }

    }

     private static void drawColoredText(Graphics g, String str, int x, int y, int clipX, int clipY, int clipWidth, int param) {
        if(param == 0) {
            // White for mode 0 and grey for any other mode. The mode is also passed on through the
            // renderer's static colorMode.
            g.setColor(16777215);
            com.capcomeuro.midp.SpriteLoader.colorMode = param;
        } else {
            g.setColor(9868950);
            com.capcomeuro.midp.SpriteLoader.colorMode = param;
        }

        textRenderer.drawText(g, str, x, y, clipX, clipY, clipWidth);
    }

    private void drawWrappedText(Graphics g, String str, int x, int y, int clipX, int clipY, int clipWidth, int animMode, int spread, int offset) {
        // spread and offset are ignored; the box always gets 0x14 and 0.
        textRenderer.drawTextBox(g, str, x, y, clipX, clipY, clipWidth, animMode, 0x14, 0);
 
        // Restores the full-screen clip so later drawing is not cut to the text box.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Digit keys and game actions feed the same bits: LEFT or '4' gives 1, RIGHT or '6' gives 2,
     * UP or '2' gives 4, DOWN or '8' gives 8, and FIRE or '5' gives 0x10. Bits only build up here.
     * Releasing a key does not clear them.
     */
    protected final void keyPressed(int key) {
        this.fadeMax = this.mapKey(key);
        if(this.fadeMax != 2 && this.fadeMax != 52) {
            if(this.fadeMax != 5 && this.fadeMax != 54) {
                if(this.fadeMax != 1 && this.fadeMax != 50) {
                    if(this.fadeMax != 6 && this.fadeMax != 56) {
                        if(this.fadeMax == 8 || this.fadeMax == 53) {
                            this.combo = (byte)(combo | 0x10);
                        }

                        return;
                    }

                    this.combo = (byte)(combo | 8);
                    return;
                }

                this.combo = (byte)(combo | 4);
                return;
            }

            this.combo = (byte)(combo | 2);
            return;
        }

        this.combo = (byte)(combo | 1);
    }

    private int mapKey(int key) {
        // A configured fire key is reported as '5', so it sets the same fire bit.
        if(KeyMap.getFireKeyCode() != -1 && KeyMap.getFireKeyCode() == key) {
            return 53;
        } else {
            int ret = 0;

            // Codes 0 to 8 are taken as game actions as they are. Any other code goes through
            // getGameAction, and an unmapped key is returned unchanged.
            switch(key) {
                case 0:
                    ret = 0;
                    break;
                case 1:
                    ret = 1;
                    break;
                case 2:
                    ret = 2;
                    break;
                case 5:
                    ret = 5;
                    break;
                case 6:
                    ret = 6;
                    break;
                case 8:
                    ret = 8;
                    break;
                default:
                    // getGameAction throws on an invalid key code. That is caught, and the key is
                    // then returned unchanged.
                    try {
                        int e = this.getGameAction(key);

                        switch(e) {
                            case 1:
                                ret = 1;
                                break;
                            case 2:
                                ret = 2;
                                break;
                            case 5:
                                ret = 5;
                                break;
                            case 6:
                                ret = 6;
                                break;
                            case 8:
                                ret = 8;
                        }
                    } catch (Exception e) {
                    }
            }

            if(ret == 0) {
                ret = key;
            }

            return ret;
        }
    }

    protected final void keyReleased(int key) {
        this.keyReleasedCode = this.mapKey(key);
    }

    private boolean checkBusy() {
        // busy is a one-shot flag and is cleared as it is read. Without it, this is true only on
        // screen 6 while health is above 0.
        if(MissionsCanvas.busy) {
            MissionsCanvas.busy = false;
            return true;
        } else {
            boolean result = false;

            if(this.screenId == 6 && this.health > 0) {
                result = true;
            }

            return result;
        }
    }
    
    private int computeOffset(int animMode, int animFrame) {
        // In mode 1 this is offsetX minus 4. Otherwise it is animFrame plus 4, so 3 gives 7.
        return(animMode != 1 ? 0+animFrame+4 : 0+this.offsetX-4);
    }
    
    private void tryFire()
    { 
            // Firing is allowed only in the walking or attack states, and not while flashMode is
            // 1.
            if (this.flashMode == 1 || this.actionState != STATE_ATTACK && this.actionState != STATE_WALKING && this.actionState != STATE_ATTACK_ALT && this.actionState != STATE_ATTACK_CHARGED) {
                return;
            }

            if(this.ammo > 0) {
                boolean hit;
                int tail;
                int dmg;

                if(this.characterIndex == 3) {
                    if(!this.active) {
                        return;
                    }

                    dmg = this.computeDamage();
                    
                    tail = 0;
                    // A full charge, 10 with the default maxAmmo, hits with the strong flag and a
                    // particle tail of 10.
                    if(this.ammoCount == this.maxAmmo) {
                        hit = this.hitUnit(this.currentSlot, dmg, true, false);
                        tail = 10;
                    } else {
                        hit = this.hitUnit(this.currentSlot, dmg, false, false);
                    }

                    // Ammo is spent only on a hit. A miss keeps the charge and the state.
                    if(hit) {
                        this.completed += 1;
                        this.ammo = (byte)(this.ammo - 1);
                        this.active = false;
                        this.actionState = STATE_IDLE;
                        this.ammoCount = 0;
                        this.dead = true;
                        this.spawnParticles(this.targetX, this.targetY, 10, tail);
                    }
                }

                // Character 2 just cancels the action and spends no ammo.
                if(this.characterIndex == 2) {
                    this.active = false;
                    this.actionState = STATE_IDLE;
                }
            }
    }     
   

}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameLoop extends Canvas implements Runnable {

    private static final int SCREEN_INIT = 0;

    private static final int SCREEN_MAINMENU = 1;
    private static final int SCREEN_TEXT = 2;
    private static final int SCREEN_GAME = 3;
    private static final int SCREEN_ENDING = 4;
    private static final int SCREEN_DIALOG = 5;
    private static final int SCREEN_LOADING = 6;
    private static final int SCREEN_INPUT = 7;
    private static final int SCREEN_BRAND = 8;

    private static final short WAVE_STEPS = 36;

    private static final int MENU_MAIN = 0, MENU_GAME = 1, MENU_PAUSE = 2, MENU_OPTIONS = 6;

    private static final short MENUACTION_MAIN_PLAY = 0, MENUACTION_MAIN_EXIT = 2, MENUACTION_MAIN_OPTIONS = 3, MENUACTION_MAIN_CREDITS = 4;
    private static final short MENUACTION_GAME_CONTINUE = 10, MENUACTION_GAME_NEW = 11, MENUACTION_GAME_HIGHSCORES = 12, MENUACTION_HELP = 13;
    private static final short MENUACTION_PAUSE_EXIT = 20, MENUACTION_PAUSE_RESTART = 21, MENUACTION_PAUSE_GIVEUP = 22;
    private static final short MENUACTION_OPTIONS_MUSIC_ON = 61, MENUACTION_OPTIONS_MUSIC_OFF = 62;

    private static final byte TRANSITION_NONE = 0, TRANSITION_IN = 1, TRANSITION_OUT = 2;
    private static final byte TRANSITION_ACTION_EXEC = 1, TRANSITION_ACTION_LEFT = 2;
    
    // Fields
    private int menuBottom, menuId, softKey1Code, softKey2Code;
    private int menuWidth, menuHeight, menuItemCount, menuSelection, menuScroll, visibleRows, titleHeight;
    private int savedState, animFrame, screenState;
    private int screenWidth, screenHeight;
    private int dialogMode, inputMaxLength, inputColumn, inputRow, cursorPos;
    private int loadingSteps, loadingStep;
    private int level, levelWidth, levelHeight, playerX, playerY, lives, totalScore, levelScore, pelletCount;
    private int playerVX, playerVY, cameraX, cameraY, maxCameraX, maxCameraY;
    private int viewWidth, viewHeight, viewTileCols, viewTileRows, cacheWidth, cacheHeight, cacheCols, cacheRows;
    private int blockCount, flashCount, bonusTimer, lastTargetX, lastTargetY;
    private int transitionTimer;
    private long brandShownAt;
    private short savedScore;
    
    // Booleans
    public boolean exitRequested = false;
    private boolean visible = false, overlayActive = false;
    private boolean keyUp, keyDown, keyLeft, keyRight, keyFire, softKey1Pressed, softKey2Pressed;
    private boolean optionsMissing = false, menuHasSoftKey1, menuHasSoftKey2;
    private boolean needsRedraw, inputNumeric, textReturnsToMenu, showingLevelMessage, hasKeyItem, deadlyTileHit, allPelletsEaten, viewCentered, loadingUseGameBg, loadAfterBrand;

    public byte musicOn = 1;
    public String currentMusic = null;
    private String inputPrompt, currentLanguage, languageCode, defaultPlayerName, loadingMessage;
    private String[] keyboardRows = {"ABCDEFGHIJ", "KLMNOPQRST", "UVWXYZ .-*", "0123456789"};
    public String[] strings = null;

    // Bytes
    private byte transitionState, transitionAction, moveTimer, playerType, levelMessageTimer, levelMessageType;
    private byte savedLevel, savedLives;
    private byte[][] cacheTiles, levelTiles;
    private byte[] scoreLevels = new byte[10], bounceCol = new byte[2], bounceRow = new byte[2], bounceTile = new byte[2];
    private byte[] bounceDX = new byte[2], bounceDY = new byte[2], blockTile = new byte[8], blockVX = new byte[8];
    private byte[] blockVY = new byte[8], blockTimer = new byte[8];

    // Integers
    private int[] blockX = new int[8], blockY = new int[8];
    private int[] flashX = new int[5], flashY = new int[5];
    private int[] flashTimer = new int[5];

    private short[] scoreValues = new short[10];

    // Objects
    private FFCR midlet;
    private BitmapFont smallFont, currentFont;
    private Player player = null;
    
    private Image brandImage, tilesImage, vanishImage, ballImage, arrowImage;
    public Image backgroundImage;
    
    private Image titleImage, mapBuffer;
    private Graphics bufferGraphics;
    
    private String[] menuLabels = new String[15];
    private Stack menuStack = new Stack();
    private String[] scoreNames = new String[10];
    private String titleText;

    private short[] menuActions = new short[15];
    private boolean[] menuActsAtOnce = new boolean[15];
    
    // Static data tables
    private final short[] waveTable = {0, 2, 8, 17, 30, 46, 64, 84, 106, 128, 150, 172, 
                                       192, 210, 226, 239, 248, 254, 256, 254, 248, 239, 
                                       226, 210, 192, 172, 150, 128, 106, 84, 64, 46, 
                                       30, 17, 8, 2};
    
    private final short[] easeTable = {0, 0, 1, 3, 5, 8, 12, 17, 23, 31, 41, 53, 70, 91, 118, 153, 198, 256, 256};
    
    // Vectors and Text fields
    private Vector textLines = null;
    private int textScroll, textLineCount, textVisibleLines, textMaxWidth, textStartY, textTop, textAreaHeight, textReturnState;
    private String textBody;
    private char[] inputChars;


    private final void playMusic(String musicFile, int volume, boolean loop) {
        if (loop) {
            if (this.currentMusic != null && this.currentMusic.compareTo(musicFile) == 0) {
                return;
            }
        } else {
            this.currentMusic = null;
        }

        this.stopMusic();
        
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(musicFile), "audio/midi");
            this.player.setLoopCount(loop ? -1 : 1);
            this.player.realize();
            
            try {
                VolumeControl vc = (VolumeControl)this.player.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume * 25);
                }
            } catch (Exception e) {}
            
            this.player.prefetch();
            this.player.start();
            this.currentMusic = musicFile;
        } catch (Exception e) {}
    }
    
    private final void stopMusic() {
        if (this.player != null) {
            try {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
            } catch (Exception e) {}
            this.player = null;
        }
        this.currentMusic = null;
    }

    private final void setTransition(boolean stateIn, int action) {
        this.transitionState = stateIn ? TRANSITION_IN : TRANSITION_OUT;
        this.transitionAction = (byte)action;
        this.transitionTimer = 18;
    }

    private final void showErrorAndExit() {
        Alert alert = new Alert("Error", "A program error occured. Close this dialog, quit the game with the Fire-Key and restart.", null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        this.midlet.display.setCurrent(alert, this);
        
        while (!this.keyFire) {
            try { Thread.sleep(50L); } catch (Exception e) {}
        }
        
        this.midlet.destroyApp(true);
    }
    
    public GameLoop(FFCR midlet) {
        this.midlet = midlet;
        
        try {
            this.softKey1Code = Integer.parseInt(midlet.getAppProperty("X-SoftKey1"));
            this.softKey2Code = Integer.parseInt(midlet.getAppProperty("X-SoftKey2"));
        } catch (Exception e) {
            this.softKey1Code = -1;
            this.softKey2Code = -4;
        }
        
        this.initBrandScreen(true);
        this.setFullScreenMode(true);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.menuBottom = this.screenHeight - 2 - 10 - 2;
    }
    
    private final void initBrandScreen(boolean loadAfterBrand) {
        this.loadAfterBrand = loadAfterBrand;
        this.setTransition(true, -1);
        this.brandImage = this.loadImageIfNull(this.brandImage, "/brand.png");
        this.screenState = SCREEN_BRAND;
        this.repaint();
        this.serviceRepaints();
    }

    public void hideNotify() {
        this.visible = false;
    }
    
    public void showNotify() {
        this.visible = true;
    }

    public void run() {
        boolean frameProcessed = true;
        while (true) {
            if (this.exitRequested) {
                this.stopMusic();

                this.midlet.notifyDestroyed(); 
                return;
            }
            long startTime = 0L;
            if (this.visible) {
                startTime = System.currentTimeMillis();
                frameProcessed |= this.updateState(); 
                if (frameProcessed) {
                    frameProcessed = false;
                    this.repaint();
                    this.serviceRepaints();
                }
                frameProcessed |= this.updateState();
                startTime = System.currentTimeMillis() - startTime + 10L;
            }
            if (startTime < 62L) {
                try {
                    Thread.sleep(62L - startTime);
                } catch (Exception e) {}
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == 0) {
            return;
        }
        
        if (keyCode == this.softKey1Code) {
            this.softKey1Pressed = true;
        } else if (keyCode == this.softKey2Code) {
            this.softKey2Pressed = true;
        } else {
            if (keyCode == Canvas.KEY_NUM2) {
                this.keyUp = true;
                return;
            }
            if (keyCode == Canvas.KEY_NUM8) {
                this.keyDown = true;
                return;
            }
            if (keyCode == Canvas.KEY_NUM4) {
                this.keyLeft = true;
                return;
            }
            if (keyCode == Canvas.KEY_NUM6) {
                this.keyRight = true;
                return;
            }
            if (keyCode == Canvas.KEY_NUM5) {
                this.keyFire = true;
                return;
            }
            
            int gameAction = this.getGameAction(keyCode);
            if (gameAction == Canvas.UP) {
                this.keyUp = true;
            } else if (gameAction == Canvas.DOWN) {
                this.keyDown = true;
            } else if (gameAction == Canvas.LEFT) {
                this.keyLeft = true;
            } else if (gameAction == Canvas.RIGHT) {
                this.keyRight = true;
            } else if (gameAction == Canvas.FIRE) {
                this.keyFire = true;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        if (keyCode == 0) {
            return;
        }
        
        if (keyCode == this.softKey1Code) {
            this.softKey1Pressed = false;
        } else if (keyCode == this.softKey2Code) {
            this.softKey2Pressed = false;
        } else {
            if (keyCode == Canvas.KEY_NUM2) {
                this.keyUp = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM8) {
                this.keyDown = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM4) {
                this.keyLeft = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM6) {
                this.keyRight = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM5) {
                this.keyFire = false;
                return;
            }
            
            int gameAction = this.getGameAction(keyCode);
            if (gameAction == Canvas.UP) {
                this.keyUp = false;
            } else if (gameAction == Canvas.DOWN) {
                this.keyDown = false;
            } else if (gameAction == Canvas.LEFT) {
                this.keyLeft = false;
            } else if (gameAction == Canvas.RIGHT) {
                this.keyRight = false;
            } else if (gameAction == Canvas.FIRE) {
                this.keyFire = false;
            }
        }
    }

    public final void paint(Graphics g) {
        switch (this.screenState) {
            case SCREEN_MAINMENU:
                if (!this.overlayActive) {
                    if (this.needsRedraw) {
                        this.needsRedraw = false;
                        this.drawBackground(this.bufferGraphics);
                        this.drawMenu(this.bufferGraphics);
                    }
                    g.drawImage(this.mapBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                    break;
                } else {
                    this.screenState = this.savedState;
                    this.paint(g);
                    this.screenState = SCREEN_MAINMENU;
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    this.drawMenu(g);
                }
                break;
            case SCREEN_TEXT:
                this.drawBackground(g);
                this.drawTextScreen(g);
                break;
            case SCREEN_GAME:
                this.drawMap(g, this.cameraX, this.cameraY);
                
                if (!this.overlayActive && !this.showingLevelMessage) {
                    if (this.blockCount > 0) {
                        this.drawMovingBlocks(g);
                    }
                    
                    if (this.flashCount > 0) {
                        this.drawFlashes(g);
                    }
                    this.drawClipped(g, this.ballImage, this.playerType << 3, 0, 8, 8, this.playerX - this.cameraX, this.playerY - this.cameraY);
                }
                
                if (this.showingLevelMessage) {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    this.drawLevelMessage(g);
                }
                
                if (!this.overlayActive && !this.showingLevelMessage) {
                    this.drawClipped(g, this.arrowImage, 0, 0, 9, 5, 2, this.screenHeight - 5 - 2);
                }
                break;
            case SCREEN_ENDING:
                if (this.needsRedraw) {
                    this.needsRedraw = false;
                    this.drawEndingBackground(this.bufferGraphics);
                }
                g.drawImage(this.mapBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                this.drawEndingText(g);
                break;
            case SCREEN_DIALOG:
                this.drawBackground(g);
                this.drawDialog(g);
                break;
            case SCREEN_LOADING:
                this.drawLoading(g);
                break;
            case SCREEN_INPUT:
                this.drawBackground(g);
                this.drawInputScreen(g);
                break;
            case SCREEN_BRAND:
                this.drawBrandScreen(g);
                break;
        }
    }

    private final void drawBackground(Graphics g) {
        if (this.backgroundImage != null) {
            this.tileImage(g, 0, 0, this.screenWidth, this.screenHeight, this.backgroundImage);
        } else {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(0x338FA3);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
    }

    private final void tileImage(Graphics g, int x, int y, int width, int height, Image image) {
        int imgWidth = 32;
        int imgHeight = 32;
        int endX = x + width;
        int endY = y + height;
        
        for (int dest_y = y; dest_y < endY; dest_y += imgHeight) {
            int tileH = (dest_y + imgHeight <= endY) ? imgHeight : (endY - dest_y);
            for (int dest_x = x; dest_x < endX; dest_x += imgWidth) {
                int tileW = (dest_x + imgWidth <= endX) ? imgWidth : (endX - dest_x);
                this.drawClipped(g, image, 0, 0, tileW, tileH, dest_x, dest_y);
            }
        }
        g.setClip(x, y, width, height);
    }

    private final void drawFlashes(Graphics g) {
        for (int i = 0; i < 5; i++) {
            if (this.flashX[i] != -1) {
                int frameX = 3 - (this.flashTimer[i] >> 3) << 4;
                this.drawClipped(g, this.vanishImage, frameX, 0, 16, 16, this.flashX[i] - this.cameraX, this.flashY[i] - this.cameraY);
            }
        }
    }

    private final void drawMovingBlocks(Graphics g) {
        for (int i = 0; i < 8; i++) {
            if (this.blockX[i] != -1) {
                int row = this.blockTile[i] >> 3;
                int rowY = row << 4;
                int col = this.blockTile[i] - (row << 3) << 4;
                this.drawClipped(g, this.tilesImage, col, rowY, 16, 16, this.blockX[i] - this.cameraX, this.blockY[i] - this.cameraY);
            }
        }
    }

    private final void drawClipped(Graphics g, Image image, int sourceX, int sourceY, int width, int height, int destX, int destY) {
        if ((destX >= 0 && destX < this.screenWidth || destX + width >= 0 && destX + width - 1 < this.screenWidth) && 
            (destY >= 0 && destY < this.screenHeight || destY + height >= 0 && destY + height - 1 < this.screenHeight)) {
            g.setClip(destX, destY, width, height);
            g.drawImage(image, destX - sourceX, destY - sourceY, Graphics.LEFT | Graphics.TOP);
        }
    }

    private final void setViewport(int width, int height, boolean centered) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.viewCentered = centered;
        this.viewTileCols = width + 16 - 1 >> 4;
        this.viewTileRows = height + 16 - 1 >> 4;
        
        int padding = !this.viewCentered ? 3 : 1;
        this.cacheCols = this.viewTileCols + padding;
        this.cacheRows = this.viewTileRows + padding;
        this.cacheWidth = this.cacheCols << 4;
        this.cacheHeight = this.cacheRows << 4;
    }

    private final void allocateBuffers() {
        this.releaseBuffers();
        this.mapBuffer = Image.createImage(this.cacheWidth, this.cacheHeight);
        this.bufferGraphics = this.mapBuffer.getGraphics();
        this.cacheTiles = new byte[this.cacheRows][this.cacheCols];
        
        for (int i = 0; i < this.cacheRows; i++) {
            for (int j = 0; j < this.cacheCols; j++) {
                this.cacheTiles[i][j] = -1;
            }
        }
    }

    private final void releaseBuffers() {
        this.bufferGraphics = null;
        this.mapBuffer = null;
        this.cacheTiles = null;
    }

    private final void clearBuffer() {
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.setClip(0, 0, this.cacheWidth, this.cacheHeight);
        this.bufferGraphics.fillRect(0, 0, this.cacheWidth, this.cacheHeight);
        
        for (int i = 0; i < this.cacheRows; i++) {
            for (int j = 0; j < this.cacheCols; j++) {
                this.cacheTiles[i][j] = -1;
            }
        }
    }

    private final void invalidateArea(int x, int y) {
        int margin = (!this.viewCentered) ? 1 : 0;
        int startCol = (x >> 4) - margin;
        int startRow = (y >> 4) - margin;
        int endCol = startCol + this.viewTileCols + margin;
        int endRow = startRow + this.viewTileRows + margin;
        
        if (startCol < 0) {
            startCol = 0;
        }
        if (endCol >= this.levelWidth) {
            endCol = this.levelWidth - 1;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endRow >= this.levelHeight) {
            endRow = this.levelHeight - 1;
        }
        
        int cacheStartCol = startCol % this.cacheCols;
        int cacheStartRow = startRow % this.cacheRows;
        
        for (int y2 = startRow; y2 <= endRow; y2++) {
            int cacheCol = cacheStartCol;
            for (int x2 = startCol; x2 <= endCol; x2++) {
                this.drawCachedTile(x2, y2, cacheCol, cacheStartRow);
                if (++cacheCol >= this.cacheCols) {
                    cacheCol = 0;
                }
            }
            if (++cacheStartRow >= this.cacheRows) {
                cacheStartRow = 0;
            }
        }
    }

    private final void invalidateBorder(int x, int y) {
        int margin = (!this.viewCentered) ? 1 : 0;
        int startCol = (x >> 4) - margin;
        int startRow = (y >> 4) - margin;
        int endCol = startCol + this.viewTileCols + margin;
        int endRow = startRow + this.viewTileRows + margin;
        
        int clippedStartCol = (startCol >= 0) ? startCol : 0;
        int clippedEndCol = (endCol < this.levelWidth) ? endCol : (this.levelWidth - 1);
        
        int cacheTopRow = startRow % this.cacheRows;
        int cacheBottomRow = endRow % this.cacheRows;
        int cacheStartCol = clippedStartCol % this.cacheCols;
        
        // Draw horizontal borders (top and bottom edges)
        for (int x2 = clippedStartCol; x2 <= clippedEndCol; x2++) {
            if (startRow >= 0) {
                this.drawCachedTile(x2, startRow, cacheStartCol, cacheTopRow);
            }
            if (endRow < this.levelHeight) {
                this.drawCachedTile(x2, endRow, cacheStartCol, cacheBottomRow);
            }
            if (++cacheStartCol >= this.cacheCols) {
                cacheStartCol = 0;
            }
        }
        
        int clippedStartRow = (startRow >= 0) ? startRow : 0;
        int clippedEndRow = (endRow < this.levelHeight) ? endRow : (this.levelHeight - 1);
        
        int cacheLeftCol = startCol % this.cacheCols;
        int cacheRightCol = endCol % this.cacheCols;
        int cacheTopRow2 = clippedStartRow % this.cacheRows;
        
        // Draw vertical borders (left and right edges)
        for (int y2 = clippedStartRow; y2 <= clippedEndRow; y2++) {
            if (startCol >= 0) {
                this.drawCachedTile(startCol, y2, cacheLeftCol, cacheTopRow2);
            }
            if (endCol < this.levelWidth) {
                this.drawCachedTile(endCol, y2, cacheRightCol, cacheTopRow2);
            }
            if (++cacheTopRow2 >= this.cacheRows) {
                cacheTopRow2 = 0;
            }
        }
    }

    private final void drawCachedTile(int tileX, int tileY, int cacheX, int cacheY) {
        byte tileId = this.levelTiles[tileY][tileX];
        if (this.cacheTiles[cacheY][cacheX] != tileId) {
            this.cacheTiles[cacheY][cacheX] = tileId;
            this.drawTileAt(tileId, cacheX << 4, cacheY << 4);
        }
    }

    private final void drawMap(Graphics g, int cameraX, int cameraY) {
        if (this.mapBuffer != null) {
            boolean wrapX = false;
            boolean wrapY = false;
            int scrollX = cameraX % this.cacheWidth;
            int scrollY = cameraY % this.cacheHeight;
            
            if (scrollX + this.viewWidth > this.cacheWidth) {
                wrapX = true;
            }
            if (scrollY + this.viewHeight > this.cacheHeight) {
                wrapY = true;
            }
            
            g.drawImage(this.mapBuffer, -scrollX, -scrollY, Graphics.LEFT | Graphics.TOP);
            if (wrapX) {
                g.drawImage(this.mapBuffer, this.cacheWidth - scrollX, -scrollY, Graphics.LEFT | Graphics.TOP);
            }
            if (wrapY) {
                g.drawImage(this.mapBuffer, -scrollX, this.cacheHeight - scrollY, Graphics.LEFT | Graphics.TOP);
            }
            if (wrapX && wrapY) {
                g.drawImage(this.mapBuffer, this.cacheWidth - scrollX, this.cacheHeight - scrollY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    private final void drawTileAt(byte tileIndex, int screenX, int screenY) {
        this.bufferGraphics.setClip(screenX, screenY, 16, 16);
        int tileRow = tileIndex >> 3;
        this.bufferGraphics.drawImage(this.tilesImage, screenX - (tileIndex - (tileRow << 3) << 4), screenY - (tileRow << 4), Graphics.LEFT | Graphics.TOP);
    }

    public final boolean updateState() {
        try {
            switch (this.screenState) {
                case SCREEN_INIT:
                    this.initResources();
                    return true;
                case SCREEN_MAINMENU:
                    boolean stateChanged = false;
                    if (this.handleMenuInput()) {
                        stateChanged = true;
                        this.needsRedraw = true;
                    }
                    return stateChanged;
                case SCREEN_TEXT:
                    return this.updateText();
                case SCREEN_GAME:
                    if (!this.showingLevelMessage) {
                        if (this.softKey1Pressed) {
                            this.softKey1Pressed = false;
                            this.openMenu(MENU_PAUSE, 0, 0);
                            return true;
                        }
                        this.updateGame();
                        this.updateFlashes();
                        this.updateMovingBlocks();
                        return true;
                    }
                    return this.updateLevelMessage();
                case SCREEN_ENDING:
                    this.updateEnding();
                    return true;
                case SCREEN_BRAND:
                    return this.updateBrandScreen();
                default:
                    break;
            }
            return false;
        } catch (Exception e) {
            this.showErrorAndExit();
            return false;
        }
    }

    private final Image loadImageIfNull(Image existingImage, String resourcePath) {
        if (existingImage != null) {
            return existingImage;
        }
        
        try {
            return Image.createImage(resourcePath);
        } catch (Exception e) {
            this.showErrorAndExit();
        }
        return null;
    }

    public final void loadStrings(String resourcePath) {
        DataInputStream dis = null;
        this.strings = null;
        
        try {
            dis = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
            short count = dis.readShort();
            this.strings = new String[count];
            
            for (int i = 0; i < count; i++) {
                this.strings[i] = dis.readUTF();
            }
        } catch (Exception e) {
            this.showErrorAndExit();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {}
            }
        }
    }

    private final void initResources() {
        this.arrowImage = this.loadImageIfNull(this.arrowImage, "/arrow.png");
        
        this.smallFont = new BitmapFont(this.screenWidth, this.screenHeight);
        if (!this.smallFont.loadImage("/font-sml.png", 5, 10, 1, 0)) {
            this.showErrorAndExit();
        }
        this.currentFont = this.smallFont;
        
        this.setLanguage("en");
        
        this.setLoadingMessage(this.strings[22], 7, false);
        int step = 0;
        
        this.initOptions();
        step++;
        this.showLoading(step);
        
        this.loadingMessage = this.strings[22];
        step++;
        this.showLoading(step);
        
        this.setViewport(this.screenWidth, this.screenHeight, true);
        this.allocateBuffers();
        step++;
        this.showLoading(step);
        
        this.currentFont = new BitmapFont(this.screenWidth, this.screenHeight);
        if (!this.currentFont.loadImage("/font-lrg.png", 8, 15, 0, 0)) {
            this.showErrorAndExit();
        }
        step++;
        this.showLoading(step);
        step++;
        this.showLoading(step);
        
        this.backgroundImage = this.loadImageIfNull(this.backgroundImage, "/back.png");
        step++;
        this.showLoading(step);
        step++;
        this.showLoading(step);
        
        this.optionsMissing = false;
        this.openMenu(MENU_MAIN, 0, 0);
    }

    private final void setLanguage(String lang) {
        if (this.currentLanguage == null || lang.compareTo(this.currentLanguage) != 0) {
            this.currentLanguage = lang;
            this.loadStrings("/lang_" + lang + ".dat");
        }
    }

    private final void initOptions() {
        this.loadOptions(true); 
        
        if (this.optionsMissing) {
            this.resetHighScores();
        }
    }

    private final void resetHighScores() {
        RecordStore rs = null;
        this.deleteStore("CR-Save", true);
        this.savedLevel = 0;
        this.savedScore = 0;
        this.savedLives = 0;
        
        for (int i = 0; i < 10; i++) {
            this.scoreLevels[i] = 1;
            this.scoreValues[i] = (short)((10 - i) * 10);
            this.scoreNames[i] = "F*F"; 
        }
        
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] data = null;
        
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            
            dos.writeByte(this.savedLevel);
            dos.writeShort(this.savedScore);
            dos.writeByte(this.savedLives);
            
            for (int i = 0; i < 10; i++) {
                dos.writeByte(this.scoreLevels[i]);
                dos.writeShort(this.scoreValues[i]);
                dos.writeUTF(this.scoreNames[i]);
            }
            
            data = baos.toByteArray();
            rs = RecordStore.openRecordStore("CR-Save", true);
            this.appendRecord(rs, data);
        } catch (Exception e) {}
        finally {
            data = null;
            this.closeStore(rs, true);
            rs = null;
            if (dos != null) {
                try { dos.close(); } catch (Exception e) {}
                dos = null;
            }
            if (baos != null) {
                try { baos.close(); } catch (Exception e) {}
                baos = null;
            }
        }
    }

    private final void loadHighScores() {
        RecordStore rs = null;
        byte[] data = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        boolean resetNeeded = false;
        
        rs = this.openStore("CR-Save", false);
        if (rs != null) {
            data = this.readRecord(rs, 1);
            if (data != null) {
                try {
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);
                    
                    this.savedLevel = dis.readByte();
                    this.savedScore = dis.readShort();
                    this.savedLives = dis.readByte();
                    
                    for (int i = 0; i < 10; i++) {
                        this.scoreLevels[i] = dis.readByte();
                        this.scoreValues[i] = dis.readShort();
                        this.scoreNames[i] = dis.readUTF();
                    }
                } catch (IOException e) {
                    this.askConfirm(this.strings[38], 0, true);
                    resetNeeded = true;
                } finally {
                    data = null;
                    if (dis != null) {
                        try { dis.close(); } catch (Exception e) {}
                        dis = null;
                    }
                    if (bais != null) {
                        try { bais.close(); } catch (Exception e) {}
                        bais = null;
                    }
                }
            } else {
                resetNeeded = true;
            }
            this.closeStore(rs, true);
            rs = null;
        } else {
            resetNeeded = true;
        }
        
        if (resetNeeded) {
            this.resetHighScores();
        }
    }

    private final void saveHighScores() {
        RecordStore rs = null;
        boolean resetNeeded = false;
        
        rs = this.openStore("CR-Save", false);
        if (rs != null) {
            byte[] data = null;
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                
                dos.writeByte(this.savedLevel);
                dos.writeShort(this.savedScore);
                dos.writeByte(this.savedLives);
                
                for (int i = 0; i < 10; i++) {
                    dos.writeByte(this.scoreLevels[i]);
                    dos.writeShort(this.scoreValues[i]);
                    dos.writeUTF(this.scoreNames[i]);
                }
                
                data = baos.toByteArray();
                this.writeRecord(rs, 1, data);
            } catch (Exception e) {
                this.askConfirm(this.strings[37], 0, true);
                resetNeeded = true;
            } finally {
                data = null;
                if (dos != null) {
                    try { dos.close(); } catch (Exception e) {}
                    dos = null;
                }
                if (baos != null) {
                    try { baos.close(); } catch (Exception e) {}
                    baos = null;
                }
                this.closeStore(rs, true);
                rs = null;
            }
        } else {
            resetNeeded = true;
        }
        
        if (resetNeeded) {
            this.resetHighScores();
        }
    }

    private final void saveOptions() {
        RecordStore rs = null;
        boolean resetNeeded = false;
        
        rs = this.openStore("CR-Options", false);
        if (rs != null) {
            byte[] data = null;
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeUTF(this.languageCode);
                dos.writeUTF(this.defaultPlayerName);
                dos.writeByte(this.musicOn);
                
                data = baos.toByteArray();
                this.writeRecord(rs, 1, data);
            } catch (Exception e) {
                this.askConfirm(this.strings[37], 0, true);
                resetNeeded = true;
            } finally {
                this.closeStore(rs, true);
                rs = null;
                if (dos != null) {
                    try { dos.close(); } catch (Exception e) {}
                    dos = null;
                }
                if (baos != null) {
                    try { baos.close(); } catch (Exception e) {}
                    baos = null;
                }
            }
        } else {
            resetNeeded = true;
        }
        
        if (resetNeeded) {
            this.resetOptions();
        }
    }

    private final void resetOptions() {
        this.deleteStore("CR-Options", true);
        this.languageCode = "en";
        this.defaultPlayerName = "F*F";
        this.musicOn = 1;
        
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] data = null;
        
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(this.languageCode);
            dos.writeUTF(this.defaultPlayerName);
            dos.writeByte(this.musicOn);
            
            data = baos.toByteArray();
            rs = RecordStore.openRecordStore("CR-Options", true);
            this.appendRecord(rs, data);
        } catch (Exception e) {}
        finally {
            this.closeStore(rs, true);
            rs = null;
            if (dos != null) {
                try { dos.close(); } catch (Exception e) {}
                dos = null;
            }
            if (baos != null) {
                try { baos.close(); } catch (Exception e) {}
                baos = null;
            }
        }
    }

    private final void loadOptions(boolean isSilent) {
        RecordStore rs = null;
        byte[] data = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        boolean resetNeeded = false;
        
        rs = this.openStore("CR-Options", isSilent);
        if (rs != null) {
            data = this.readRecord(rs, 1);
            if (data != null) {
                try {
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);
                    this.languageCode = dis.readUTF();
                    this.defaultPlayerName = dis.readUTF();
                    this.musicOn = dis.readByte();
                    dis.close();
                } catch (Exception e) {
                    this.askConfirm(this.strings[38], 0, true);
                    resetNeeded = true;
                } finally {
                    data = null;
                    if (dis != null) {
                        try { dis.close(); } catch (Exception e) {}
                        dis = null;
                    }
                    if (bais != null) {
                        try { bais.close(); } catch (Exception e) {}
                        bais = null;
                    }
                }
            } else {
                resetNeeded = true;
            }
            this.closeStore(rs, true);
            rs = null;
        } else {
            this.optionsMissing = true;
            resetNeeded = true; 
        }
        
        if (resetNeeded) {
            this.resetOptions();
        }
    }

    private final void openMenu(int menuNumber, int item, int select) {
        this.menuId = menuNumber;
        this.setTransition(true, -1);
        this.menuSelection = select;
        this.menuScroll = item;
        this.buildMenu(menuNumber);
        
        if (!this.overlayActive && !this.optionsMissing && this.musicOn == 1) {
            this.playMusic("/title.mid", 1, true);
        }
        
        if (this.screenState != SCREEN_MAINMENU) {
            this.savedState = this.screenState;
            this.screenState = SCREEN_MAINMENU;
        }
    }

    private final void buildMenu(int menuId) {
        String[] labels = this.menuLabels;
        short[] actions = this.menuActions;
        boolean[] actsAtOnce = this.menuActsAtOnce;
        
        for (int i = 0; i < 15; i++) {
            actsAtOnce[i] = false;
        }
        
        int itemCount = 0;
        this.overlayActive = false;
        this.titleText = null;
        this.titleImage = null;
        
        switch (menuId) {
            case MENU_MAIN:
                actions[itemCount] = MENUACTION_MAIN_PLAY;
                labels[itemCount++] = this.strings[9];
                
                actions[itemCount] = MENUACTION_MAIN_OPTIONS;
                labels[itemCount++] = this.strings[10];
                
                actions[itemCount] = MENUACTION_HELP;
                labels[itemCount++] = this.strings[16]; 
                
                actions[itemCount] = MENUACTION_MAIN_CREDITS;
                labels[itemCount++] = this.strings[11];
                
                actions[itemCount] = MENUACTION_MAIN_EXIT;
                labels[itemCount++] = this.strings[12];
                
                this.menuHasSoftKey1 = true;
                this.menuHasSoftKey2 = false;
                break;
                
            case MENU_GAME:
                if (this.savedLevel > 0) {
                    actions[itemCount] = MENUACTION_GAME_CONTINUE;
                    labels[itemCount++] = this.strings[13];
                }
                
                actions[itemCount] = MENUACTION_GAME_NEW;
                labels[itemCount++] = this.strings[14];
                
                actions[itemCount] = MENUACTION_GAME_HIGHSCORES;
                labels[itemCount++] = this.strings[15];
                
                actions[itemCount] = MENUACTION_MAIN_EXIT;
                labels[itemCount++] = this.strings[12];
                
                this.menuHasSoftKey1 = true;
                this.menuHasSoftKey2 = true;
                break;
                
            case MENU_PAUSE:
                if (this.lives > 0) {
                    actions[itemCount] = MENUACTION_PAUSE_RESTART;
                    labels[itemCount++] = this.strings[17];
                } else {
                    actions[itemCount] = MENUACTION_PAUSE_GIVEUP;
                    labels[itemCount++] = this.strings[18];
                }
                
                actions[itemCount] = MENUACTION_HELP;
                labels[itemCount++] = this.strings[16]; 
                
                actions[itemCount] = MENUACTION_PAUSE_EXIT;
                labels[itemCount++] = this.strings[19]; 
                
                this.menuHasSoftKey1 = true;
                this.menuHasSoftKey2 = true;
                this.overlayActive = true;
                break;
                
            case MENU_OPTIONS:
                actsAtOnce[itemCount] = true;
                actions[itemCount] = MENUACTION_OPTIONS_MUSIC_ON;
                labels[itemCount++] = this.strings[this.musicOn == 1 ? 20 : 21]; 
                
                this.titleText = this.strings[10]; 
                this.menuHasSoftKey1 = true;
                this.menuHasSoftKey2 = true;
                break;
        }
        
        this.menuItemCount = itemCount;
        
        if (this.overlayActive) {
            this.visibleRows = (this.menuBottom - 2) / this.currentFont.stepY - 2;
            if (this.visibleRows < 3) {
                this.visibleRows = 3;
            }
            
            this.menuWidth = 0;
            for (int i = 0; i < itemCount; i++) {
                int labelWidth = this.currentFont.stringWidth(this.menuLabels[i]);
                if (labelWidth > this.menuWidth) {
                    this.menuWidth = labelWidth;
                }
            }
            
            if (itemCount <= this.visibleRows) {
                this.menuHeight = this.currentFont.charsHeight(itemCount);
            } else {
                this.menuHeight = this.currentFont.charsHeight(this.visibleRows);
                this.menuWidth += 6;
            }
            
            this.menuWidth += 8;
            this.menuHeight += 8;
        } else {
            if (this.titleText != null) {
                this.titleHeight = this.currentFont.glyphHeight + (this.currentFont.gapY << 2);
            } else if (this.titleImage != null) {
                this.titleHeight = this.titleImage.getHeight() + (this.currentFont.gapY << 2);
            } else {
                this.titleHeight = 0;
            }
            
            this.visibleRows = (this.menuBottom - 2 - this.titleHeight) / this.currentFont.stepY;
            if (this.visibleRows < this.menuItemCount) {
                this.visibleRows = (this.menuBottom - 3 - this.titleHeight - 5) / this.currentFont.stepY;
            }
            
            this.needsRedraw = true;
        }
        
        if (this.menuSelection >= itemCount) {
            this.menuSelection = itemCount - 1;
        }
        if (this.menuScroll > this.menuSelection) {
            this.menuScroll = this.menuSelection;
        }
        if (this.menuSelection >= this.menuScroll + this.visibleRows) {
            this.menuScroll = this.menuSelection - this.visibleRows + 1;
        }
    }

    private final void pushMenuState() {
        this.menuStack.push(new Integer(this.menuId));
        this.menuStack.push(new Integer(this.menuScroll));
        this.menuStack.push(new Integer(this.menuSelection));
    }

    private final void popMenuState() {
        this.menuSelection = ((Integer)this.menuStack.pop()).intValue();
        this.menuScroll = ((Integer)this.menuStack.pop()).intValue();
        this.menuId = ((Integer)this.menuStack.pop()).intValue();
        this.openMenu(this.menuId, this.menuScroll, this.menuSelection);
    }

    private final boolean handleMenuInput() {
        if (this.transitionState != TRANSITION_NONE) {
            this.transitionTimer--;
            if (this.transitionTimer < 0) {
                this.transitionTimer = 0;
                if (this.transitionState == TRANSITION_OUT) {
                    this.transitionState = TRANSITION_NONE;
                    switch (this.transitionAction) {
                        case TRANSITION_ACTION_EXEC:
                            this.activateMenuItem((short)-1);
                            break;
                        case TRANSITION_ACTION_LEFT:
                            this.exitSubScreen();
                            break;
                    }
                } else {
                    this.transitionState = TRANSITION_NONE;
                }
            }
            return true;
        } 
        
        if (this.keyDown) { 
            this.keyDown = false;
            if (this.menuSelection < this.menuItemCount - 1) {
                this.menuSelection++;
                if (this.menuSelection >= this.menuScroll + this.visibleRows) {
                    this.menuScroll++;
                }
            } else {
                this.menuSelection = 0;
                this.menuScroll = 0;
            }
            return true;
            
        } else if (this.keyUp) { 
            this.keyUp = false;
            if (this.menuSelection > 0) {
                this.menuSelection--;
                if (this.menuSelection < this.menuScroll) {
                    this.menuScroll--;
                }
            } else {
                this.menuSelection = this.menuItemCount - 1;
                this.menuScroll = this.menuItemCount - this.visibleRows;
                if (this.menuScroll < 0) {
                    this.menuScroll = 0;
                }
            }
            return true;
            
        } else if (this.menuHasSoftKey1 && (this.softKey1Pressed || this.keyFire)) {
            this.keyFire = false;
            this.softKey1Pressed = false;
            
            // Flagged items act at once, the others after the out transition
            if (this.menuActsAtOnce[this.menuSelection]) {
                return this.activateMenuItem((short)-1);
            }
            
            this.setTransition(false, TRANSITION_ACTION_EXEC);
            
        } else if (this.menuHasSoftKey2 && this.softKey2Pressed) {
            this.softKey2Pressed = false;
            this.setTransition(false, TRANSITION_ACTION_LEFT);
            return true;
        }
        
        return false;
    }

    private final boolean activateMenuItem(short actionType) {
        short action = (actionType == -1) ? this.menuActions[this.menuSelection] : actionType;
        
        switch (action) {
            case MENUACTION_MAIN_PLAY:
                this.loadHighScores();
                this.pushMenuState();
                this.openMenu(MENU_GAME, 0, 0);
                return true;
                
            case MENUACTION_MAIN_EXIT: 
                if (this.askConfirm(this.strings[31], 1, false)) {
                    this.stopMusic();
                    
                    this.brandImage = null;
                    this.releaseBuffers();
                    this.initBrandScreen(false); 
                }
                return true;
                
            case MENUACTION_MAIN_OPTIONS: 
                this.pushMenuState();
                this.openMenu(MENU_OPTIONS, 0, 0);
                return true;
                
            case MENUACTION_MAIN_CREDITS: 
                this.pushMenuState();
                this.showText(this.strings[42] + this.strings[43] + this.strings[44], true);
                return true;
                
            case MENUACTION_GAME_CONTINUE: 
                this.pushMenuState();
                this.continueGame();
                return true;
                
            case MENUACTION_GAME_NEW: 
                this.pushMenuState();
                this.startNewGame();
                return true;
                
            case MENUACTION_GAME_HIGHSCORES:
                this.pushMenuState();
                this.showHighScores();
                return true;
                
            case MENUACTION_HELP: 
                this.pushMenuState();
                this.showText(this.strings[39] + this.strings[40], true);
                return true;
                
            case MENUACTION_PAUSE_EXIT: 
                if (this.askConfirm(this.strings[32], 1, false)) {
                    this.savedLives = (byte)this.lives;
                    this.saveHighScores();
                    this.unloadLevel(); 
                    this.popMenuState();
                }
                return true;
                
            case MENUACTION_PAUSE_RESTART: 
                this.exitSubScreen();
                this.lives--;
                this.startLevel();
                return true;
                
            case MENUACTION_PAUSE_GIVEUP: 
                this.exitSubScreen();
                this.savedLevel = (byte)(this.level - 1);
                this.recordScore();
                this.unloadLevel(); 
                this.showHighScores();
                return true;
                
            case MENUACTION_OPTIONS_MUSIC_ON: 
            case MENUACTION_OPTIONS_MUSIC_OFF: 
                if (this.musicOn == 1) {
                    this.musicOn = 0;
                } else {
                    this.musicOn = 1;
                }
                
                if (action == MENUACTION_OPTIONS_MUSIC_ON) {
                    if (this.musicOn == 1) {
                        this.playMusic("/title.mid", 1, true);
                    } else {
                        this.stopMusic();
                    }
                }
                
                this.saveOptions();
                this.menuLabels[this.menuSelection] = this.strings[this.musicOn == 1 ? 20 : 21]; 
                return true;
                
            default:
                return false;
        }
    }

    private final boolean exitSubScreen() {
        if (!this.overlayActive) {
            this.popMenuState();
            return true;
        }
        
        this.overlayActive = false;
        this.screenState = this.savedState;
        return true;
    }

    private final void recordScore() {
        if (this.savedLevel > 0) {
            int insertIndex = -1;
            
            int i = 0;
            while (insertIndex == -1 && i < 10) {
                if (this.savedLevel > this.scoreLevels[i]) {
                    insertIndex = i;
                } else if (this.savedLevel == this.scoreLevels[i] && this.savedScore > this.scoreValues[i]) {
                    insertIndex = i;
                }
                i++;
            }
            
            if (insertIndex != -1) {
                this.defaultPlayerName = this.inputString(this.strings[48], 6, false, -1, -1, this.defaultPlayerName, false);
                this.saveOptions();
                
                for (i = 8; i >= insertIndex; i--) {
                    this.scoreLevels[i + 1] = this.scoreLevels[i];
                    this.scoreValues[i + 1] = this.scoreValues[i];
                    this.scoreNames[i + 1] = this.scoreNames[i];
                }
                
                this.scoreLevels[insertIndex] = this.savedLevel;
                this.scoreValues[insertIndex] = this.savedScore;
                this.scoreNames[insertIndex] = this.defaultPlayerName;
            }
        }
        
        this.savedLevel = 0;
        this.saveHighScores();
    }

    private final void showHighScores() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.strings[45]);
        sb.append("##");
        
        int i = 0;
        while (i < 10) {
            if (i < 9) {
                sb.append('0');
            }
            sb.append(i + 1);
            sb.append(". ");
            sb.append(this.scoreNames[i]);
            sb.append("#[");
            sb.append(this.strings[46]);
            
            if (this.scoreLevels[i] < 10) {
                sb.append('0');
            }
            sb.append(this.scoreLevels[i]);
            sb.append('#');
            
            sb.append(this.strings[47]);
            sb.append(this.scoreValues[i]);
            
            if (i < 9) {
                sb.append("]##");
            }
            i++;
        }
        
        this.showText(sb.toString(), true);
    }

    private final void showText(String text, boolean returnsToMenu) {
        this.wrapText(text, 0, this.screenWidth, this.menuBottom);
        this.textReturnsToMenu = returnsToMenu;
        this.setTransition(true, -1);
        
        if (this.screenState != SCREEN_TEXT) {
            this.textReturnState = this.screenState;
            this.screenState = SCREEN_TEXT;
        }
    }

    private final boolean updateText() {
        if (this.transitionState != TRANSITION_NONE) {
            this.transitionTimer--;
            if (this.transitionTimer < 0) {
                this.transitionTimer = 0;
                if (this.transitionState == TRANSITION_OUT) {
                    this.transitionState = TRANSITION_NONE;
                    this.textLines.removeAllElements();
                    this.screenState = this.textReturnState;
                    
                    if (this.textReturnsToMenu) {
                        this.popMenuState();
                    }
                } else {
                    this.transitionState = TRANSITION_NONE;
                }
            }
            return true;
        } 
        
        if (this.keyDown) { 
            if (this.textScroll + this.textVisibleLines < this.textLineCount) {
                this.textScroll++;
                return true;
            }
        } else if (this.keyUp) { 
            if (this.textScroll > 0) {
                this.textScroll--;
                return true;
            }
        } else if (this.softKey2Pressed) {
            this.softKey2Pressed = false;
            this.setTransition(false, -1);
            return true;
        }
        
        return false;
    }

    private final void startEnding() {
        if (this.musicOn == 1) {
            this.playMusic("/title.mid", 1, false);
        }
        this.setTransition(true, -1);
        this.needsRedraw = true;
        this.screenState = SCREEN_ENDING;
    }

    private final boolean updateBrandScreen() {
        if (this.transitionState != TRANSITION_NONE) {
            this.transitionTimer--;
            if (this.transitionTimer < 0) {
                this.transitionTimer = 0;
                if (this.transitionState == TRANSITION_OUT) {
                    this.repaint();
                    this.serviceRepaints();
                    
                    this.screenState = this.loadAfterBrand ? SCREEN_INIT : -1;
                    this.brandImage = null;
                    
                    if (!this.loadAfterBrand) {
                        this.midlet.destroyApp(true);
                    }
                    return false; 
                }
                this.transitionState = TRANSITION_NONE;
                this.brandShownAt = System.currentTimeMillis();
            }
            return true;
        }
        
        if (System.currentTimeMillis() - this.brandShownAt < 15000L) {
            return false;
        }
        
        this.setTransition(false, -1);
        return true;
    }

    private final boolean askConfirm(String message, int mode, boolean repaintAfter) {
        int previousState = this.screenState;
        int result = -1;
        byte frameCount = 0;
        boolean needsRedraw = false;
        boolean validFireAction = false;
        boolean validSkipAction = false;
        
        this.screenState = SCREEN_DIALOG;
        this.dialogMode = mode;
        this.wrapText(message, 0, this.screenWidth, this.menuBottom);
        
        switch (mode) {
            case 0:
                validFireAction = true;
                break;
            case 1:
                validSkipAction = true;
                validFireAction = true;
                break;
        }
        
        this.setTransition(true, -1);
        this.repaint();
        this.serviceRepaints();
        
        do {
            long startTime = System.currentTimeMillis();
            if (this.transitionState == TRANSITION_NONE) {
                if (this.keyDown) { 
                    if (this.textScroll + this.textVisibleLines < this.textLineCount) {
                        this.textScroll++;
                        needsRedraw = true;
                    }
                } else if (this.keyUp) { 
                    if (this.textScroll > 0) {
                        this.textScroll--;
                        needsRedraw = true;
                    }
                } else if (validFireAction && (this.softKey1Pressed || this.keyFire)) {
                    this.keyFire = false;
                    this.softKey1Pressed = false;
                    result = 0;
                    this.setTransition(false, -1);
                } else if (validSkipAction && this.softKey2Pressed) {
                    this.softKey2Pressed = false;
                    result = 1;
                    this.setTransition(false, -1);
                }
            } else {
                this.transitionTimer--;
                if (this.transitionTimer < 0) {
                    this.transitionTimer = 0;
                    this.transitionState = TRANSITION_NONE;
                }
                needsRedraw = true;
            }
            
            if (needsRedraw) {
                if (frameCount % 2 == 0) {
                    this.repaint();
                    this.serviceRepaints();
                    needsRedraw = false;
                }
                frameCount++;
            }
            
            startTime = System.currentTimeMillis() - startTime + 10L;
            if (startTime < 31L) {
                try { Thread.sleep(31L - startTime); } catch (Exception e) {}
            }
        } while (!this.exitRequested && (result == -1 || this.transitionState != TRANSITION_NONE));
        
        this.textLines.removeAllElements();
        this.screenState = previousState;
        
        if (repaintAfter) {
            if (this.screenState == SCREEN_MAINMENU) {
                this.setTransition(true, 0);
            }
            this.repaintNow();
        }
        
        return result == 0;
    }

    private final void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    private final String inputString(String prompt, int maxLength, boolean isNumber, int minVal, int maxVal, String initialVal, boolean repaintAfter) {
        int previousState = this.screenState;
        boolean needsRedraw = false;
        boolean isDone = false;
        String finalResult = null;
        int i;
        
        this.inputPrompt = prompt;
        this.inputMaxLength = maxLength;
        this.inputNumeric = isNumber;
        this.inputChars = new char[maxLength];
        
        int valLength = initialVal.length();
        
        for (i = 0; i < maxLength; i++) {
            this.inputChars[i] = (i < valLength) ? initialVal.charAt(i) : ' ';
        }
        
        this.cursorPos = valLength;
        if (this.cursorPos >= maxLength) {
            this.cursorPos = maxLength - 1;
        }
        
        int minRow = isNumber ? 3 : 0;
        this.inputColumn = 0;
        this.inputRow = minRow;
        this.screenState = SCREEN_INPUT;
        
        this.repaint();
        this.serviceRepaints();
        
        do {
            if (this.keyLeft) { 
                this.keyLeft = false;
                if (this.inputRow <= 3) {
                    this.inputColumn--;
                    if (this.inputColumn < 0) {
                        this.inputColumn = 9;
                        this.inputRow--;
                        if (this.inputRow < minRow) {
                            this.inputRow = 4;
                        }
                    }
                } else {
                    this.inputRow--;
                    if (this.inputRow <= 3) {
                        this.inputColumn = 9;
                    }
                }
                needsRedraw = true;
            } else if (this.keyRight) { 
                this.keyRight = false;
                if (this.inputRow <= 3) {
                    this.inputColumn++;
                    if (this.inputColumn > 9) {
                        this.inputColumn = 0;
                        this.inputRow++;
                    }
                } else {
                    this.inputRow++;
                    if (this.inputRow > 4) {
                        this.inputColumn = 0;
                        this.inputRow = minRow;
                    }
                }
                needsRedraw = true;
            } else if (this.keyUp) { 
                this.keyUp = false;
                this.inputRow--;
                if (this.inputRow < minRow) {
                    this.inputRow = 4;
                }
                needsRedraw = true;
            } else if (this.keyDown) { 
                this.keyDown = false;
                this.inputRow++;
                if (this.inputRow > 4) {
                    this.inputRow = minRow;
                }
                needsRedraw = true;
            } else if (this.keyFire || this.softKey1Pressed) {
                this.softKey1Pressed = false;
                this.keyFire = false;
                char currentChar = this.currentInputChar();
                
                if (currentChar > '\u0000') {
                    this.inputChars[this.cursorPos] = currentChar;
                    if (this.cursorPos < maxLength - 1) {
                        this.cursorPos++;
                    }
                    needsRedraw = true;
                } else {
                    // Row 4 is the delete entry
                    if (this.inputChars[this.cursorPos] == ' ' && this.cursorPos > 0) {
                        this.cursorPos--;
                    }
                    this.inputChars[this.cursorPos] = ' ';
                    needsRedraw = true;
                }
            } else if (this.softKey2Pressed) {
                this.softKey2Pressed = false;
                
                for (i = 0; i < this.inputMaxLength; i++) {
                    if (this.inputChars[i] != ' ') {
                        isDone = true;
                        break;
                    }
                }
                
                if (!isDone) {
                    this.askConfirm(this.strings[33], 0, true);
                } else {
                    finalResult = new String(this.inputChars).trim();
                    
                    if (isNumber) {
                        int numeric = Integer.parseInt(finalResult);
                        if (numeric < minVal || numeric > maxVal) {
                            isDone = false;
                            this.askConfirm(this.strings[34] + minVal + this.strings[35] + maxVal + this.strings[36], 0, true);
                        }
                    }
                }
            }
            
            if (needsRedraw) {
                this.repaint();
                this.serviceRepaints();
                needsRedraw = false;
            } else {
                try { Thread.sleep(62L); } catch (Exception e) {}
            }
        } while (!this.exitRequested && !isDone);
        
        this.screenState = previousState;
        this.inputChars = null;
        
        if (repaintAfter) {
            if (this.screenState == SCREEN_MAINMENU) {
                this.setTransition(true, 0);
            }
            this.repaintNow();
        }
        
        return finalResult;
    }

    private final char currentInputChar() {
        return this.inputRow <= 3 ? this.keyboardRows[this.inputRow].charAt(this.inputColumn) : (char)(this.inputRow - 4);
    }

    private final void wrapText(String text, int top, int width, int height) {
        boolean highlight = false;
        boolean breakHighlight = false;
        boolean lineHighlight = false;
        this.textMaxWidth = 0;
        this.textScroll = 0;
        this.textBody = text;
        
        if (this.textLines == null) {
            this.textLines = new Vector(30, 15);
        } else {
            this.textLines.removeAllElements();
        }
        
        int maxChars = (width - 3 - 6) / this.currentFont.stepX;
        this.textVisibleLines = (height - 1) / this.currentFont.stepY;
        
        int length = this.textBody.length();
        int count = 0, lineCount = 0, lineStart = 0, pos = 0, breakPos = -1;
        
        while (pos < length) {
            char ch = this.textBody.charAt(pos);
            count++;

            if (ch == ' ' || ch == '.' || ch == ',' || ch == '-' || ch == ':' || 
                ch == '!' || ch == '?' || ch == '&') {
                breakPos = pos;
                breakHighlight = highlight;
            } else if (ch == '#') {
                count--;
                breakPos = pos;
                breakHighlight = highlight;
            } else if (ch == '[') {
                count--;
                highlight = true;
            } else if (ch == ']') {
                count--;
                highlight = false;
            }

            if (count < maxChars && ch != '#' && pos < length - 1) {
                pos++;
                continue;
            }

            if (breakPos == -1 || pos >= length - 1) {
                breakPos = pos;
                breakHighlight = highlight;
            }

            int lineLength = breakPos - lineStart + 1;
            char breakChar = this.textBody.charAt(breakPos);
            if (breakChar == ' ' || breakChar == '#') {
                lineLength--;
            }
            
            // Packed line: bit 0 highlight at start, bits 8-15 length, bits 16-31 start index
            this.textLines.addElement(new Integer((lineHighlight ? 1 : 0) | lineLength << 8 | lineStart << 16));
            
            if (lineLength > this.textMaxWidth) {
                this.textMaxWidth = lineLength;
            }

            lineHighlight = breakHighlight;
            pos = breakPos + 1;
            
            if (pos < length && this.textBody.charAt(pos) == ' ') {
                pos++;
            }

            highlight = breakHighlight;
            lineStart = pos;
            breakPos = -1;
            count = 0;
            lineCount++;
        }
        
        this.textStartY = top + 1 + (height - (this.textVisibleLines <= lineCount ? this.textVisibleLines : lineCount) * this.currentFont.stepY >> 1);
        this.textTop = top;
        this.textAreaHeight = height;
        this.textLineCount = lineCount;
        
        if (this.textMaxWidth > 0) {
            this.textMaxWidth = this.currentFont.charsWidth(this.textMaxWidth);
        }
    }

    private final int getSlideOffset(int totalRange) {
        switch (this.transitionState) {
            case TRANSITION_NONE:
                return 0;
            case TRANSITION_IN:
                return (this.easeTable[this.transitionTimer] * totalRange) >> 8;
            default:
                return (this.easeTable[18 - this.transitionTimer] * totalRange) >> 8;
        }
    }

    private final void drawMenu(Graphics g) {
        int scrollBarX = 0;
        int scrollBarY = 0;
        BitmapFont font = this.currentFont;
        int stepY = font.stepY;
        int row = this.menuScroll;
        int itemsToDraw = row + this.visibleRows;
        
        if (itemsToDraw > this.menuItemCount) {
            itemsToDraw = this.menuItemCount;
        }
        
        int visibleItemsCount = itemsToDraw - row;
        int centerX = this.screenWidth >> 1; 
        int baseYPos;
        
        if (!this.overlayActive) {
            if (visibleItemsCount >= this.menuItemCount) {
                baseYPos = (this.menuBottom - this.titleHeight - visibleItemsCount * stepY >> 1) + this.titleHeight;
            } else {
                baseYPos = (this.menuBottom - 1 - 5 - this.titleHeight - visibleItemsCount * stepY >> 1) + this.titleHeight;
            }
            
            if (this.titleText != null) {
                font.drawString(g, this.titleText, centerX, (baseYPos - font.glyphHeight >> 1) - this.getSlideOffset(baseYPos), 1, false);
            } else if (this.titleImage != null) {
                g.drawImage(this.titleImage, centerX, (baseYPos - this.titleImage.getHeight() >> 1) - this.getSlideOffset(baseYPos), Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            int boxX = centerX - (this.menuWidth >> 1);
            int boxY = this.menuBottom - this.menuHeight >> 1;
            
            this.drawFrame(g, boxX, boxY - this.getSlideOffset(this.screenHeight), this.menuWidth, this.menuHeight);
            if (this.menuItemCount > this.visibleRows) {
                scrollBarX = boxX + this.menuWidth - 2 - 6;
                scrollBarY = boxY + 2;
                centerX = (this.screenWidth >> 1) - 3;
            }
            baseYPos = boxY + 4;
        }
        
        if (visibleItemsCount < this.menuItemCount) {
            if (!this.overlayActive) {
                int upArrowX = centerX - 4;
                int downArrowX = upArrowX;
                int slideOffset = this.getSlideOffset(5 + (this.screenHeight - this.menuBottom));
                
                if (this.menuScroll > 0 && this.menuScroll + this.visibleRows < this.menuItemCount) {
                    upArrowX = centerX - 9 + 1;
                    downArrowX = centerX;
                }
                
                if (this.menuScroll > 0) {
                    this.drawClipped(g, this.arrowImage, 9, 0, 9, 5, upArrowX, this.menuBottom - 5 + slideOffset);
                }
                if (this.menuScroll + this.visibleRows < this.menuItemCount) {
                    this.drawClipped(g, this.arrowImage, 0, 0, 9, 5, downArrowX, this.menuBottom - 5 + slideOffset);
                }
            } else {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.drawScrollBar(g, true, scrollBarX + this.getSlideOffset(this.screenWidth - scrollBarX), scrollBarY, 6, this.menuHeight - 4, this.menuItemCount, this.menuScroll, visibleItemsCount);
            }
        }
        
        int slideOffset = this.getSlideOffset(this.screenWidth);
        
        while (row < itemsToDraw) {
            font.drawString(g, this.menuLabels[row], centerX - (row % 2 == 0 ? slideOffset : -slideOffset), baseYPos, 1, row == this.menuSelection);
            baseYPos += stepY;
            row++;
        }
        
        slideOffset = this.getSlideOffset(this.smallFont.glyphHeight + 4);
        if (this.overlayActive) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(0x338FA3);
            g.fillRect(0, this.screenHeight - this.smallFont.glyphHeight - 4 + slideOffset, this.screenWidth, this.smallFont.glyphHeight + 4);
        }
        
        if (this.menuHasSoftKey1) {
            this.smallFont.drawString(g, this.strings[1], 2, this.screenHeight - this.smallFont.glyphHeight - 2 + slideOffset, 0, false);
        }
        if (this.menuHasSoftKey2) {
            this.smallFont.drawString(g, this.strings[2], this.screenWidth - 2, this.screenHeight - this.smallFont.glyphHeight - 2 + slideOffset, 2, false);
        }
    }

    private final void drawScrollBar(Graphics g, boolean isVertical, int x, int y, int width, int height, int totalItems, int startItem, int visibleItems) {
        // 16.16 fixed point
        int scrollRange = (height - 2 << 16) / totalItems;
        int thumbSize = (scrollRange * visibleItems + 65535) >> 16;
        int thumbPos;
        
        if (startItem < totalItems - visibleItems) {
            thumbPos = (scrollRange * startItem) >> 16;
        } else {
            thumbPos = height - 2 - thumbSize;
        }
        
        g.setColor(0x338FA3);
        
        if (isVertical) {
            g.fillRect(x, y, width, height);
            g.setColor(0x1C7E94);
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(0x42BBD6);
            g.fillRect(x + 1, y + 1 + thumbPos, width - 2, thumbSize);
        } else {
            g.fillRect(x, y, height, width);
            g.setColor(0x1C7E94);
            g.drawRect(x, y, height - 1, width - 1);
            g.setColor(0x42BBD6);
            g.fillRect(x + 1 + thumbPos, y + 1, thumbSize, width - 2);
        }
    }

    private final void drawTextBox(Graphics g, boolean hideScrollBar, boolean drawBox) {
        int startY = this.textStartY;
        boolean showScrollBar = false;
        
        if (!hideScrollBar && this.textLineCount > this.textVisibleLines) {
            showScrollBar = true;
        }
        
        if (drawBox) {
            int boxW = this.textMaxWidth + 8;
            int boxH = this.textLineCount * this.currentFont.stepY + 8;
            this.drawFrame(g, this.screenWidth - boxW >> 1, (this.menuBottom - boxH >> 1) - this.getSlideOffset(this.screenHeight), boxW, boxH);
        }
        
        if (showScrollBar) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.drawScrollBar(g, true, this.screenWidth - 6 - 1 + this.getSlideOffset(7), startY, 6, this.textVisibleLines * this.currentFont.stepY - this.currentFont.gapY, this.textLineCount, this.textScroll, this.textVisibleLines);
        }
        
        int currentLine = this.textScroll;
        int slideOffset = this.getSlideOffset(this.screenWidth);
        int linesDrawn = 0;
        
        while (linesDrawn < this.textVisibleLines && currentLine < this.textLineCount) {
            int lineEntry = ((Integer)this.textLines.elementAt(currentLine)).intValue();
            boolean isHighlighted = (lineEntry & 1) == 1;
            int lineStartIndex = (lineEntry >>> 16) & 0xFFFF;
            int lineEndIndex = lineStartIndex + ((lineEntry >>> 8) & 0xFF);
            
            int visibleChars = 0;
            for (int i = lineStartIndex; i < lineEndIndex; i++) {
                char ch = this.textBody.charAt(i);
                if (ch != '[' && ch != ']') {
                    visibleChars++;
                }
            }
            
            int startX = 1 + ((this.screenWidth - 2 - (showScrollBar ? 7 : 0) - this.currentFont.charsWidth(visibleChars)) >> 1);
            startX -= linesDrawn % 2 == 0 ? slideOffset : -slideOffset;
            
            for (int i = lineStartIndex; i < lineEndIndex; i++) {
                char ch = this.textBody.charAt(i);
                if (ch == '[') {
                    isHighlighted = true;
                } else if (ch == ']') {
                    isHighlighted = false;
                } else {
                    this.currentFont.drawChar(g, startX, startY, ch, isHighlighted);
                    startX += this.currentFont.stepX;
                }
            }
            
            startY += this.currentFont.stepY;
            linesDrawn++;
            currentLine++;
        }
    }

    private final void drawTextScreen(Graphics g) {
        this.drawTextBox(g, false, false);
        this.smallFont.drawString(g, this.strings[2], this.screenWidth - 2, this.screenHeight - this.smallFont.glyphHeight - 2 + this.getSlideOffset(this.smallFont.glyphHeight + 4), 2, false);
    }

    private final void drawEndingBackground(Graphics g) {
        this.drawBackground(g);
        this.smallFont.drawString(g, this.strings[8], 2, this.screenHeight - this.smallFont.glyphHeight - 2 + this.getSlideOffset(this.smallFont.glyphHeight + 4), 0, false);
    }

    private final void drawBrandScreen(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.brandImage, this.screenWidth >> 1, (this.screenHeight >> 1) - this.getSlideOffset(this.screenHeight), Graphics.HCENTER | Graphics.VCENTER);
    }

    private final void drawEndingText(Graphics g) {
        int baseY = (this.menuBottom - 3 * this.currentFont.stepY) >> 1;
        this.drawWavyText(g, this.strings[29], baseY, this.animFrame);
        baseY += this.currentFont.stepY << 1;
        this.drawWavyText(g, this.strings[30], baseY, this.animFrame);
    }

    private final void drawWavyText(Graphics g, String text, int yPos, int frame) {
        int halfGlyphHeight = this.currentFont.glyphHeight >> 1;
        int slideY = this.getSlideOffset(this.screenHeight);
        int length = text.length();
        int currentX = (this.screenWidth - this.currentFont.charsWidth(length)) >> 1;
        
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            int waveOffset = (this.waveTable[(ch * i + frame) % WAVE_STEPS] * (this.currentFont.glyphHeight >> 1)) >> 8;
            this.currentFont.drawChar(g, currentX, yPos - slideY + waveOffset - halfGlyphHeight, ch, false);
            currentX += this.currentFont.stepX;
        }
    }

    private final void drawLevelMessage(Graphics g) {
        this.drawTextBox(g, true, true);
        int slideY = this.getSlideOffset(this.smallFont.glyphHeight + 4);
        
        if (this.levelMessageTimer == -1) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(0x338FA3);
            g.fillRect(0, this.screenHeight - this.smallFont.glyphHeight - 4 + slideY, this.screenWidth, this.smallFont.glyphHeight + 4);
            this.smallFont.drawString(g, this.strings[8], 2, this.screenHeight - this.smallFont.glyphHeight - 2 + slideY, 0, false);
        }
    }

    private final void drawFrame(Graphics g, int winX, int winY, int winWidth, int winHeight) {
        g.setColor(0x1C7E94);
        g.drawRect(winX, winY, winWidth - 1, winHeight - 1);
        g.drawRect(winX + 1, winY + 1, winWidth - 3, winHeight - 3);
        g.setColor(0x338FA3);
        g.fillRect(winX + 2, winY + 2, winWidth - 4, winHeight - 4);
    }

    private final void drawDialog(Graphics g) {
        this.drawTextBox(g, false, false);
        String leftText = null;
        String rightText = null;
        int slideY = this.getSlideOffset(this.smallFont.glyphHeight + 4);
        
        switch (this.dialogMode) {
            case 0:
                leftText = this.strings[5];
                break;
            case 1:
                leftText = this.strings[3];
                rightText = this.strings[4];
                break;
        }
        
        if (leftText != null) {
            this.smallFont.drawString(g, leftText, 2, this.screenHeight - this.smallFont.glyphHeight - 2 + slideY, 0, false);
        }
        if (rightText != null) {
            this.smallFont.drawString(g, rightText, this.screenWidth - 2, this.screenHeight - this.smallFont.glyphHeight - 2 + slideY, 2, false);
        }
    }

    private final void setLoadingMessage(String message, int totalSteps, boolean isInGame) {
        this.loadingSteps = totalSteps;
        this.loadingMessage = message;
        this.loadingUseGameBg = isInGame;
        this.showLoading(0);
    }

    private final void showLoading(int step) {
        int previousState = this.screenState;
        this.screenState = SCREEN_LOADING;
        this.loadingStep = step;
        this.repaint();
        this.serviceRepaints();
        this.screenState = previousState;
    }

    private final void drawLoading(Graphics g) {
        BitmapFont font;
        
        if (this.loadingUseGameBg) {
            this.drawBackground(g);
            font = this.currentFont;
        } else {
            g.setColor(0x338FA3);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            font = this.smallFont;
        }
        
        font.drawString(g, this.loadingMessage, this.screenWidth >> 1, (this.screenHeight >> 1) - font.stepY, 1, false);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawScrollBar(g, false, 5, (this.screenHeight >> 1) + 1, 8, this.screenWidth - 10, this.loadingSteps, 0, this.loadingStep);
    }

    private final void updateGame() {
        int oldCamX = this.cameraX;
        int oldCamY = this.cameraY;
        int velX;
        
        if (this.bonusTimer > 0) {
            this.bonusTimer--;
        }
        
        this.moveTimer--;
        this.playerX += this.playerVX;
        this.playerY += this.playerVY;
        
        if (this.moveTimer <= 0) {
            velX = 0;
            if (this.keyLeft) { 
                velX = -2;
            } else if (this.keyRight) {
                velX = 2;
            }
            this.playerVX = velX;
        }

        if (this.moveTimer <= 0) {
            this.processMoves(this.computeBounces());
            this.moveTimer = 4;
        }
        
        this.updateCamera(false);
        
        if (oldCamX != this.cameraX || oldCamY != this.cameraY) {
            this.invalidateBorder(this.cameraX, this.cameraY);
        }
        
        if (this.deadlyTileHit) {
            this.showLevelMessage(this.strings[28] + (this.lives - 1), (byte)-1, 1);
        } else if (this.allPelletsEaten) {
            String message = this.strings[25] + this.level + this.strings[26] + this.levelScore + this.strings[27] + (this.totalScore + this.levelScore);
            this.showLevelMessage(message, (byte)-1, 0);
        }
    }

    private final void showLevelMessage(String message, byte timer, int msgType) {
        this.wrapText(message, 4, this.screenWidth - 8, this.menuBottom - 8);
        this.levelMessageTimer = timer;
        this.levelMessageType = (byte)msgType;
        this.showingLevelMessage = true;
        this.setTransition(true, 0);
        this.repaintNow();
    }

    private final void updateFlashes() {
        if (this.flashCount > 0) {
            for (int i = 0; i < 5; i++) {
                if (this.flashX[i] != -1) {
                    int timer = this.flashTimer[i] - 1;
                    if (timer > 0) {
                        this.flashTimer[i] = timer;
                    } else {
                        this.flashX[i] = -1;
                        this.flashCount--;
                    }
                }
            }
        }
    }

    private final void updateMovingBlocks() {
        if (this.blockCount > 0) {
            boolean changed = false;
            
            for (int i = 0; i < 8; i++) {
                if (this.blockX[i] != -1) {
                    int timer = this.blockTimer[i] - 1;
                    this.blockX[i] += this.blockVX[i];
                    this.blockY[i] += this.blockVY[i];
                    
                    if (timer > 0) {
                        this.blockTimer[i] = (byte)timer;
                    } else {
                        this.levelTiles[this.blockY[i] >> 4][this.blockX[i] >> 4] = this.blockTile[i];
                        changed = true;
                        this.blockX[i] = -1;
                        this.blockCount--;
                    }
                }
            }
            
            if (changed) {
                this.invalidateArea(this.cameraX, this.cameraY);
            }
        }
    }

    private final void spawnFlash(int x, int y) {
        int flashIndex = 0;
        int minTimer = this.flashTimer[0];
        
        for (int i = 0; i < 5; i++) {
            if (this.flashX[i] == -1) {
                flashIndex = i;
                break;
            } else if (this.flashTimer[i] < minTimer) {
                flashIndex = i;
            }
        }
        
        this.flashX[flashIndex] = x;
        this.flashY[flashIndex] = y;
        this.flashTimer[flashIndex] = 32;
        
        if (this.flashCount < 5) {
            this.flashCount++;
        }
    }

    private final void spawnBlock(int x, int y, byte vx, byte vy, int type) {
        int blockIndex = 0;
        byte minTimer = this.blockTimer[0];
        
        for (int i = 0; i < 8; i++) {
            if (this.blockX[i] == -1) {
                blockIndex = i;
                break;
            } else if (this.blockTimer[i] < minTimer) {
                blockIndex = i;
            }
        }
        
        // A reused slot still moving lands its tile at the end position first
        if (this.blockX[blockIndex] != -1) {
            int landX = this.blockX[blockIndex] + ((this.blockVX[blockIndex] * (8 - this.blockTimer[blockIndex])) << 1);
            int landY = this.blockY[blockIndex] + ((this.blockVY[blockIndex] * (8 - this.blockTimer[blockIndex])) << 1);
            this.levelTiles[landY >> 4][landX >> 4] = this.blockTile[blockIndex];
            this.invalidateArea(this.cameraX, this.cameraY);
        }
        
        this.blockX[blockIndex] = x << 4;
        this.blockY[blockIndex] = y << 4;
        this.blockVX[blockIndex] = (byte)(vx * 2);
        this.blockVY[blockIndex] = (byte)(vy * 2);
        this.blockTile[blockIndex] = (byte)type;
        this.blockTimer[blockIndex] = 8;
        
        if (this.blockCount < 8) {
            this.blockCount++;
        }
    }

    private final void processMoves(int moveCount) {
        for (int i = 0; i < moveCount; i++) {
            boolean shouldPickup = false;
            byte tileType = this.bounceTile[i];
            byte tileX = this.bounceCol[i];
            byte tileY = this.bounceRow[i];
            byte dx = this.bounceDX[i];
            byte dy = this.bounceDY[i];
            
            if (tileType == 2) { // KEY
                this.hasKeyItem = true;
                shouldPickup = true;
            } else if (tileType == 3) { // DOOR
                if (this.hasKeyItem) {
                    shouldPickup = true;
                }
            } else if (tileType >= 4 && tileType <= 9) { // PELLET range
                if (this.playerType == tileType - 4) {
                    this.levelScore += (this.bonusTimer >> 8) + 1;
                    this.pelletCount--;
                    if (this.pelletCount <= 0) {
                        this.allPelletsEaten = true;
                    }
                    shouldPickup = true;
                }
            } else if (tileType >= 10 && tileType <= 15) {
                this.playerType = (byte)(tileType - 10);
            } else if (tileType >= 17 && tileType <= 36) {
                if ((dx != 0 || dy != 0) && this.playerType == tileType - 17 && this.levelTiles[tileY + dy][tileX + dx] == 1) {
                    this.levelTiles[tileY][tileX] = 1;
                    this.invalidateArea(this.cameraX, this.cameraY);
                    this.spawnBlock(tileX, tileY, dx, dy, tileType);
                }
            } else if (tileType == 16) {
                this.deadlyTileHit = true;
            }
            
            if (shouldPickup) {
                this.levelTiles[tileY][tileX] = 1;
                this.invalidateArea(this.cameraX, this.cameraY);
                this.spawnFlash(tileX << 4, tileY << 4);
            }
        }
    }

    private final int computeBounces() {
        int vyAxisOffset;
        int vyDirMult;
        int vxAxisOffset = 0;
        int vxDirMult = 0;
        int bounceCount = 0;
        
        if (this.playerVY < 0) { 
            vyAxisOffset = 0;
            vyDirMult = -1;
        } else {
            vyAxisOffset = 1;
            vyDirMult = 1;
        }
        
        if (this.playerVX < 0) {
            vxAxisOffset = 0;
            vxDirMult = -1;
        } else if (this.playerVX > 0) {
            vxAxisOffset = 1;
            vxDirMult = 1;
        }
        
        int tileX = this.playerX >> 3;
        int tileY = this.playerY >> 3;
        int mapX = tileX >> 1;
        int mapY = tileY >> 1;
        
        if ((tileY & 1) == vyAxisOffset) {
            byte tileType = this.levelTiles[mapY + vyDirMult][mapX];
            if (tileType != 1) {
                this.playerVY = -this.playerVY;
                this.bounceCol[bounceCount] = (byte)mapX;
                this.bounceRow[bounceCount] = (byte)(mapY + vyDirMult);
                this.bounceTile[bounceCount] = tileType;
                this.bounceDX[bounceCount] = 0;
                this.bounceDY[bounceCount] = (byte)(this.playerVY > 0 ? -1 : 1);
                bounceCount++;
            }
        }
        
        if (vxDirMult != 0) {
            if ((tileX & 1) == vxAxisOffset) {
                byte tileType = this.levelTiles[mapY][mapX + vxDirMult];
                if (tileType != 1) {
                    this.playerVX = -this.playerVX;
                    this.bounceCol[bounceCount] = (byte)(mapX + vxDirMult);
                    this.bounceRow[bounceCount] = (byte)mapY;
                    this.bounceTile[bounceCount] = tileType;
                    this.bounceDX[bounceCount] = (byte)(this.playerVX > 0 ? -1 : 1);
                    this.bounceDY[bounceCount] = 0;
                    bounceCount++;
                }
            }
            
            if (bounceCount == 0 && (tileX & 1) == vxAxisOffset && (tileY & 1) == vyAxisOffset) {
                byte tileType = this.levelTiles[mapY + vyDirMult][mapX + vxDirMult];
                if (tileType != 1) {
                    this.playerVX = -this.playerVX;
                    this.playerVY = -this.playerVY;
                    this.bounceCol[bounceCount] = (byte)(mapX + vxDirMult);
                    this.bounceRow[bounceCount] = (byte)(mapY + vyDirMult);
                    this.bounceTile[bounceCount] = tileType;
                    this.bounceDX[bounceCount] = 0;
                    this.bounceDY[bounceCount] = 0;
                    bounceCount++;
                }
            }
        }
        
        return bounceCount;
    }

    private final void updateCamera(boolean forceSnap) {
        int targetX = this.playerX;
        int targetY = this.playerY;
        boolean updateX = false;
        boolean updateY = false;
        
        if (!forceSnap) {
            int diffX = targetX - this.lastTargetX;
            if (Math.abs(diffX) > 16) {
                targetX = this.lastTargetX + (diffX > 0 ? diffX - 16 : diffX + 16);
                updateX = true;
            }
            
            int diffY = targetY - this.lastTargetY;
            if (Math.abs(diffY) > 16) {
                targetY = this.lastTargetY + (diffY > 0 ? diffY - 16 : diffY + 16);
                updateY = true;
            }
        } else {
            updateX = true;
            updateY = true;
        }
        
        if (updateX) {
            this.cameraX = (targetX + 4) - (this.viewWidth >> 1);
            this.lastTargetX = targetX;
            if (this.cameraX < 0) {
                this.cameraX = 0;
            } else if (this.cameraX > this.maxCameraX) {
                this.cameraX = this.maxCameraX;
            }
        }
        
        if (updateY) {
            this.cameraY = (targetY + 4) - (this.viewHeight >> 1);
            this.lastTargetY = targetY;
            if (this.cameraY < 0) {
                this.cameraY = 0;
            } else if (this.cameraY > this.maxCameraY) {
                this.cameraY = this.maxCameraY;
            }
        }
    }

    private final void startNewGame() {
        this.totalScore = 0;
        this.level = 1;
        this.lives = 5;
        this.startLevel();
    }

    private final void continueGame() {
        this.totalScore = this.savedScore;
        this.level = this.savedLevel;
        this.lives = this.savedLives;
        this.startLevel();
    }

    private final void startLevel() {
        int loadStep = 0;
        this.stopMusic();
        this.brandImage = null;
        this.releaseExtraResources();
        
        this.setLoadingMessage(this.strings[22], 5, true);
        
        this.tilesImage = this.loadImageIfNull(this.tilesImage, "/tiles.png");
        this.showLoading(++loadStep);
        
        this.vanishImage = this.loadImageIfNull(this.vanishImage, "/vanish.png");
        this.showLoading(++loadStep);
        
        this.ballImage = this.loadImageIfNull(this.ballImage, "/ball.png");
        this.showLoading(++loadStep);
        
        this.loadLevel(this.level);
        this.showLoading(++loadStep);
        
        this.levelScore = 0;
        this.bonusTimer = 15 + this.pelletCount << 5;
        this.maxCameraX = (this.levelWidth << 4) - 1 - this.viewWidth;
        this.maxCameraY = (this.levelHeight << 4) - 1 - this.viewHeight;
        
        if (this.maxCameraX < 0) {
            this.maxCameraX = 0;
        }
        if (this.maxCameraY < 0) {
            this.maxCameraY = 0;
        }
        
        this.playerVX = 0;
        this.playerVY = -2;
        this.moveTimer = 4;
        this.hasKeyItem = false;
        this.deadlyTileHit = false;
        this.allPelletsEaten = false;
        
        for (int i = 0; i < 5; i++) {
            this.flashX[i] = -1;
        }
        this.flashCount = 0;
        
        for (int i = 0; i < 8; i++) {
            this.blockX[i] = -1;
        }
        this.blockCount = 0;
        
        this.updateCamera(true);
        this.clearBuffer();
        this.invalidateArea(this.cameraX, this.cameraY);
        
        this.showLoading(++loadStep);
        
        this.screenState = SCREEN_GAME;
        this.showLevelMessage(this.strings[23] + this.level + this.strings[24] + this.lives, (byte)32, -1);
    }

    private final void loadLevel(int aLevel) {
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream((aLevel < 10 ? "/0" : "/") + aLevel));
            int offsetX = 0;
            int offsetY = 0;
            
            byte dataWidth = (byte)(this.levelWidth = dis.readByte());
            byte dataHeight = (byte)(this.levelHeight = dis.readByte());
            
            // Levels smaller than the screen are centered in a screen-sized map
            if (dataWidth < this.screenWidth >> 4) {
                this.levelWidth = this.screenWidth >> 4;
                offsetX = this.levelWidth - dataWidth >> 1;
            }
            if (dataHeight < this.screenHeight >> 4) {
                this.levelHeight = this.screenHeight >> 4;
                offsetY = this.levelHeight - dataHeight >> 1;
            }
            
            this.playerX = dis.readByte() + offsetX << 4;
            this.playerY = dis.readByte() + offsetY << 4;
            this.playerType = dis.readByte();
            this.levelTiles = new byte[this.levelHeight][this.levelWidth];
            
            byte[] buffer = new byte[dataWidth];
            for (int i = 0; i < dataHeight; i++) {
                dis.readFully(buffer);
                System.arraycopy(buffer, 0, this.levelTiles[offsetY + i], offsetX, dataWidth);
            }
            
            dis.close();
            dis = null;
            buffer = null;
        } catch (Exception e) {
            this.showErrorAndExit();
        }
        
        this.pelletCount = 0;
        for (int i = 0; i < this.levelHeight; i++) {
            for (int j = 0; j < this.levelWidth; j++) {
                byte tileType = this.levelTiles[i][j];
                if (tileType >= 4 && tileType <= 9) {
                    this.pelletCount++;
                }
            }
        }
    }

    private final void unloadLevel() {
        this.levelTiles = null;
        this.tilesImage = null;
        this.vanishImage = null;
        this.ballImage = null;
        this.releaseExtraResources();
        System.gc();
    }

    private final void releaseExtraResources() {}

    private final boolean updateLevelMessage() {
        if (this.transitionState != TRANSITION_NONE) {
            this.transitionTimer--;
            if (this.transitionTimer < 0) {
                this.transitionTimer = 0;
                if (this.transitionState == TRANSITION_OUT) {
                    this.transitionState = TRANSITION_NONE;
                    this.showingLevelMessage = false;
                    this.textLines.removeAllElements();
                    
                    switch (this.screenState) {
                        case SCREEN_GAME:
                            switch (this.levelMessageType) {
                                case 0:
                                    if (this.level % 3 == 0) {
                                        this.lives++;
                                    }
                                    this.totalScore += this.levelScore;
                                    this.savedScore = (short)this.totalScore;
                                    this.savedLives = (byte)this.lives;
                                    
                                    if (this.level < 15) {
                                        this.level++;
                                        this.savedLevel = (byte)this.level;
                                        this.saveHighScores();
                                        this.startLevel();
                                    } else {
                                        this.startEnding(); 
                                    }
                                    break;
                                    
                                case 1:
                                    this.lives--;
                                    if (this.lives < 1) {
                                        this.savedLevel = (byte)(this.level - 1);
                                        this.recordScore();
                                        this.unloadLevel(); 
                                        this.showHighScores();
                                    } else {
                                        this.startLevel();
                                    }
                                    break;
                            }
                            break;
                    }
                } else {
                    this.transitionState = TRANSITION_NONE;
                }
            }
            return true;
        } 
        
        if (this.levelMessageTimer > 0) {
            this.levelMessageTimer--;
            if (this.levelMessageTimer <= 0) {
                this.setTransition(false, -1);
                return true;
            }
        } else if (this.softKey1Pressed || this.keyFire) {
            this.keyFire = false;
            this.softKey1Pressed = false;
            this.setTransition(false, -1);
            return true;
        }
        
        return false;
    }

    private final void updateEnding() {
        if (this.transitionState != TRANSITION_NONE) {
            this.transitionTimer--;
            if (this.transitionTimer < 0) {
                this.transitionTimer = 0;
                if (this.transitionState == TRANSITION_OUT) {
                    this.savedLevel = (byte)this.level;
                    this.recordScore();
                    this.unloadLevel(); 
                    this.showHighScores();
                } else {
                    this.transitionState = TRANSITION_NONE;
                }
            }
            this.needsRedraw = true;
        } else if (this.softKey1Pressed || this.keyFire) {
            this.keyFire = false;
            this.softKey1Pressed = false;
            this.setTransition(false, -1);
        }
        
        this.animFrame = (this.animFrame + 1) % WAVE_STEPS;
    }

    private final void drawInputScreen(Graphics g) {
        int keyGapX = 3;
        int keyGapY = 2;
        int posY = this.menuBottom - (this.currentFont.stepY + 2 * this.smallFont.stepY + (this.inputNumeric ? 2 : 5) * this.smallFont.glyphHeight + (this.inputNumeric ? 4 : 7) * keyGapY + 7) >> 1;
        
        this.currentFont.drawString(g, this.inputPrompt, this.screenWidth >> 1, posY, 1, false);
        posY += this.currentFont.stepY + (this.smallFont.stepY >> 1);
        
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        int boxWidth = this.smallFont.charsWidth(this.inputMaxLength) + 4 + (this.smallFont.gapX << 1);
        int boxX = (this.screenWidth - boxWidth) >> 1;
        
        g.setColor(0x338FA3);
        g.fillRect(boxX + 1, posY + 1, boxWidth - 2, this.smallFont.glyphHeight + 2);
        g.setColor(0x1C7E94);
        g.drawRect(boxX, posY, boxWidth - 1, this.smallFont.glyphHeight + 3); 
        g.setColor(0x42BBD6); 
        g.fillRect(boxX + 2 + this.cursorPos * this.smallFont.stepX, posY + 1, this.smallFont.glyphWidth + (this.smallFont.gapX << 1), this.smallFont.glyphHeight + 2);
        
        this.smallFont.drawString(g, new String(this.inputChars), boxX + 2 + this.smallFont.gapX, posY + 2, 0, false);
        posY += this.smallFont.glyphHeight + 4 + (this.smallFont.stepY >> 1);
        
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0x338FA3);
        
        int keyboardWidth = 10 * this.smallFont.glyphWidth + 11 * keyGapX;
        int keyboardHeight = (this.inputNumeric ? 2 : 5) * this.smallFont.glyphHeight + (this.inputNumeric ? 4 : 7) * keyGapY + 3;
        int keyboardX = (this.screenWidth - keyboardWidth) >> 1;
        int initialY = posY;
        
        g.fillRect(keyboardX, posY, keyboardWidth, keyboardHeight);
        g.setColor(0x1C7E94);
        g.drawRect(keyboardX, posY, keyboardWidth - 1, keyboardHeight - 1);
        
        // Separator above the delete row
        int deleteRowY = posY + (this.inputNumeric ? 1 : 4) * this.smallFont.glyphHeight + (this.inputNumeric ? 2 : 5) * keyGapY + 1;
        g.drawLine(keyboardX, deleteRowY, keyboardX + keyboardWidth - 1, deleteRowY);
        int rowY = posY + (1 + keyGapY);
        
        for (int row = this.inputNumeric ? 3 : 0; row < 4; row++) {
            int col = keyboardX + keyGapX;
            for (int column = 0; column < 10; column++) {
                this.smallFont.drawChar(g, col, rowY, this.keyboardRows[row].charAt(column), true);
                col += this.smallFont.glyphWidth + keyGapX;
            }
            rowY += this.smallFont.glyphHeight + keyGapY;
        }
        
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0x42BBD6);
        
        boolean isSelected = false;
        char ch = this.currentInputChar();
        if (ch > '\u0000') {
            int col = keyboardX + (keyGapX + this.inputColumn * (this.smallFont.glyphWidth + keyGapX));
            int charY = initialY + 1 + keyGapY + (this.inputNumeric ? this.inputRow - 3 : this.inputRow) * (this.smallFont.glyphHeight + keyGapY);
            
            g.fillRect(col - 2, charY - 2, this.smallFont.glyphWidth + 4, this.smallFont.glyphHeight + 4);
            g.setColor(0xFFFFFF); 
            g.drawRect(col - 2, charY - 2, this.smallFont.glyphWidth + 3, this.smallFont.glyphHeight + 3);
            this.smallFont.drawChar(g, col, charY, ch, false);
        } else {
            g.fillRect(keyboardX + 1, deleteRowY + 1, keyboardWidth - 2, this.smallFont.glyphHeight + (keyGapY << 1));
            g.setColor(0xFFFFFF); 
            g.drawRect(keyboardX + 1, deleteRowY + 1, keyboardWidth - 3, this.smallFont.glyphHeight + (keyGapY << 1) - 1); 
            isSelected = true;
        }
        
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.smallFont.drawString(g, this.strings[6], this.screenWidth >> 1, deleteRowY + 1 + keyGapY, 1, !isSelected);
        this.smallFont.drawString(g, this.strings[1], 2, this.screenHeight - this.smallFont.glyphHeight - 2, 0, false);
        this.smallFont.drawString(g, this.strings[7], this.screenWidth - 2, this.screenHeight - this.smallFont.glyphHeight - 2, 2, false);
    }

    // Record store helpers
    private final RecordStore openStore(String storeName, boolean isSilent) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
        } catch (Exception e) {
            if (!isSilent) {
                this.askConfirm(this.strings[38], 0, true);
            }
        }
        return rs;
    }

    private final void closeStore(RecordStore rs, boolean isSilent) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                if (!isSilent) {
                    this.askConfirm(this.strings[37], 0, true);
                }
            }
        }
    }

    private final boolean deleteStore(String storeName, boolean isSilent) {
        try {
            RecordStore.deleteRecordStore(storeName);
            return true;
        } catch (Exception e) {
            if (!isSilent) {
                this.askConfirm(this.strings[37], 0, true);
            }
            return false;
        }
    }

    private final int appendRecord(RecordStore rs, byte[] data) {
        if (rs != null) {
            try {
                return rs.addRecord(data, 0, data.length);
            } catch (Exception e) {
                this.askConfirm(this.strings[37], 0, true);
            }
        }
        return -1;
    }

    private final byte[] readRecord(RecordStore rs, int id) {
        if (rs != null) {
            byte[] result = null;
            try {
                result = rs.getRecord(id);
            } catch (Exception e) {
                this.askConfirm(this.strings[38], 0, true);
            }
            return result;
        }
        return null;
    }

    private final boolean writeRecord(RecordStore rs, int id, byte[] data) {
        if (rs != null) {
            try {
                rs.setRecord(id, data, 0, data.length);
                return true;
            } catch (Exception e) {
                this.askConfirm(this.strings[37], 0, true);
            }
        }
        return false;
    }
}

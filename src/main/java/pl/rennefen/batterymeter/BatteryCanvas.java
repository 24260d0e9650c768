/*
 * Shows the battery charge as a centered icon with a bar and a percentage, on a canvas that a
 * background thread redraws once a second. Showing the canvas starts that thread, and hiding it
 * ends the loop. Each paint reads the level from a system property and picks one of three icon
 * bands by threshold. It then stretches the band's middle slice into a bar. If the level can't be
 * read or parsed, paint draws ERROR and asks the midlet to show its error alert.
 */
package pl.rennefen.batterymeter;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BatteryCanvas extends GameCanvas implements Runnable {
    
    private Main midlet;
    private Thread repaintThread;
    
    private int canvasWidth;
    private int canvasHeight;
    
    private int bgColor = 0;
    
    private int batteryLevel = 0;
    
    private Image batteryIcon, fullIcon;
    /**
     * Three bands of three slices each. Row 0 is for levels above midThreshold, row 1 for levels
     * up to midThreshold, and row 2 for levels up to lowThreshold. Column 0 is the bar's left cap,
     * column 1 the fill piece drawn once per pixel, and column 2 the right end.
     */
    private Image[][] levelIcons;
    
    private int iconX = 0, iconY = 0;

    /**
     * Horizontal offset from the icon's left edge where the bar starts. barWidth is the span left
     * for the bar, 160 - 21 = 139 pixels at 100%.
     */
    private int barOffset = 21;
    private int barMaxWidth = 160;
    private int barWidth = barMaxWidth - barOffset;

    /**
     * Levels at or below lowThreshold use band 2, levels at or below midThreshold use band 1, and
     * anything higher uses band 0.
     */
    private int lowThreshold = 10;
    private int midThreshold = 30;
    
    public BatteryCanvas(Main midlet, int bgColor) {
        super(false);
        
        this.midlet = midlet;
        this.bgColor = bgColor;
        
        // A failed load is only logged, so the images after it in this list stay null.
        try {
            levelIcons = new Image[3][3];
            
            batteryIcon = Image.createImage("/b00.png");
            fullIcon = Image.createImage("/b10.png");
            
            levelIcons[0][0] = Image.createImage("/b11.png");
            levelIcons[0][1] = Image.createImage("/b12.png");
            levelIcons[0][2] = Image.createImage("/b13.png");
            
            levelIcons[1][0] = Image.createImage("/b21.png");
            levelIcons[1][1] = Image.createImage("/b22.png");
            levelIcons[1][2] = Image.createImage("/b23.png");
            
            levelIcons[2][0] = Image.createImage("/b31.png");
            levelIcons[2][1] = Image.createImage("/b32.png");
            levelIcons[2][2] = Image.createImage("/b33.png");
        } catch (Exception e) {
            System.out.println("Can't load resources.");
        }
        
        canvasWidth = this.getWidth();
        canvasHeight = this.getHeight();
        
        // Centers the icon for the starting size before the first paint.
        sizeChanged(canvasWidth, canvasHeight);
        
        this.repaint();
    }
   
    /**
     * Each new thread replaces repaintThread, so an older loop sees it is no longer current and
     * ends.
     */
    protected final void showNotify() {
        repaintThread = new Thread(this);
        repaintThread.start();
    }
    
    /**
     * Clearing the reference stops run after its current sleep, when the identity check fails.
     */
    protected final void hideNotify() {
        repaintThread = null;
    }
    
    public final void run() {
        while (repaintThread == Thread.currentThread()) {
            try {
                Thread.yield();
                // Redraws once a second by drawing straight into the off-screen buffer and
                // flushing it, rather than going through repaint.
                Thread.sleep(1000);
                
                if (isShown()) {
                    paint(getGraphics());
                    flushGraphics();
                }
            } catch (Exception ex) {
                System.out.println("GoEX: " + ex.getMessage());
            }
        }
    }
    
    public final void paint(Graphics g) {
        try {
            // Catches a size change that did not arrive through sizeChanged and recenters the
            // icon.
            if ((canvasWidth != this.getWidth()) || (canvasHeight != this.getHeight())) {
                canvasWidth = this.getWidth();
                canvasHeight = this.getHeight();
                
                sizeChanged(canvasWidth, canvasHeight);
            }
            
            g.setColor(bgColor);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            
            g.setColor(0, 0, 0);
            
            g.drawImage(batteryIcon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
            
            try {
                // Read on every paint so the display follows the charge. A null value makes both
                // parses throw, which ends in the ERROR branch below.
                String level = System.getProperty("com.nokia.mid.batterylevel");
			
                // the value may carry a trailing character (e.g. a percent sign)
                try {
                    batteryLevel = Integer.parseInt(level);
                } catch (Exception e) {
                    // For example, "85%" fails the first parse, and "85" is used instead.
                    batteryLevel = Integer.parseInt(level.substring(0, level.length() - 1));
                }
                        
                // Bar length in pixels. At 50% it is 139 / 100 * 50 = 69.5, truncated to 69.
                int realWidth = (int) (barWidth / 100.0f * batteryLevel);

				// At 100 or more the full icon is drawn over the outline and no bar is drawn.
				if(batteryLevel>=100){
				g.drawImage(fullIcon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
				}
				else {

                // For example, a level of 25 gives band 1, 8 gives band 2, and 50 stays in band 0.
                int band = 0;
				if (batteryLevel <= lowThreshold) {
                        band = 2;
                    } else {
                        if (batteryLevel <= midThreshold) {
                            band = 1;
                        }
                    }
                         g.drawImage(levelIcons[band][0], iconX, iconY, Graphics.TOP | Graphics.LEFT);

                        for (int i = 0; i < realWidth; i++) {
                            g.drawImage(levelIcons[band][1], iconX + barOffset + i, iconY, Graphics.TOP | Graphics.LEFT);
                        }

                        // The end piece sits right after the last fill pixel.
                        g.drawImage(levelIcons[band][2], iconX + barOffset + realWidth, iconY, Graphics.TOP | Graphics.LEFT);
				}
                g.drawString("" + batteryLevel + "%", (canvasWidth / 2), (canvasHeight / 2) - (Font.getDefaultFont().getHeight() / 2), Graphics.HCENTER | Graphics.TOP);
				
				
            } catch (Exception e) {
                g.setColor(255, 0, 0);
                g.drawString("ERROR", (canvasWidth / 2), (canvasHeight / 2) - (Font.getDefaultFont().getHeight() / 2), Graphics.HCENTER | Graphics.TOP);
                
                // The midlet replaces this canvas with its error alert.
                midlet.showError();
            }
        } catch (Exception e) {
            g.setColor(255, 0, 0);
            g.drawString("ERROR", (canvasWidth / 2), (canvasHeight / 2) - (Font.getDefaultFont().getHeight() / 2), Graphics.HCENTER | Graphics.TOP);
        }
    }
    
    /**
     * Recenters the outline icon from the canvas's own size and ignores the arguments. If
     * batteryIcon is null, the empty catch swallows the exception and leaves the position
     * unchanged.
     */
    public final void sizeChanged(int width, int height) {
        try {
            canvasWidth = this.getWidth();
            canvasHeight = this.getHeight();
            
            iconX = (canvasWidth / 2) - (batteryIcon.getWidth() / 2);
            iconY = (canvasHeight / 2) - (batteryIcon.getHeight() / 2);
        } catch (Exception e) {
        }
    }
}

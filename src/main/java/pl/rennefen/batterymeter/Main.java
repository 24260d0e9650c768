/*
 * MIDlet entry point that builds the battery canvas, its commands and three alerts, then shows the
 * canvas. Commands from the canvas and the error alert go through a single listener. The canvas
 * calls showError when it can't read the battery level. That switches to an alert whose Retry
 * returns to the canvas and whose exit ends the app. The info and help commands swap in alerts
 * that only show text.
 */
package pl.rennefen.batterymeter;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener {
    
    private Display display;

    private Command exitCommand;
    private Command okCommand;
    private Command infoCommand;
    private Command helpCommand;
    
    private BatteryCanvas canvas;
    
    private Alert errorAlert;
    private Alert infoAlert;
    private Alert helpAlert;
    
    private Command retryCommand;
    
    /**
     * Runs on every start or resume, creating new commands, alerts and canvas each time.
     */
    public void startApp() {
        display = Display.getDisplay(this);
        
        exitCommand = new Command("Thoa\u0301t", Command.EXIT, 0);
        okCommand = new Command("Ok", Command.OK, 0);
        
       
        
        infoAlert = new Alert("Th\u00f4g tin", "Battery Meter\nPhi\u00ean ba\u0309n 3.7.0\nBy. Sample Labs\nVi\u00ea\u0323t hoa\u0301 b\u01a1\u0309i Sample Translators", null, AlertType.INFO);
        infoAlert.addCommand(okCommand);
        
        helpAlert = new Alert("Tr\u01a1\u0323 giu\u0301p", "Battery Meter s\u1ebd cho ph\u00e9p b\u1ea1n ki\u1ec3m tra m\u1ee9c pin \u0111i\u1ec7n tho\u1ea1i c\u1ee7a b\u1ea1n", null, AlertType.INFO);
        helpAlert.addCommand(okCommand);
        
        errorAlert = new Alert("Error", "C\u00f3 l\u1ed7i x\u1ea3y ra trong khi nh\u1eadn \u0111\u01b0\u1ee3c th\u00f4ng tin pin !", null, AlertType.ERROR);
        retryCommand = new Command("Retry", Command.OK, 0);
        
        // Retry and exit are the error alert's commands, and this midlet listens for both.
        errorAlert.addCommand(exitCommand);
        errorAlert.addCommand(retryCommand);
        errorAlert.setCommandListener(this);
        
        // The display's background colour lets the canvas clear to the theme colour behind the
        // icon.
        canvas = new BatteryCanvas(this, display.getColor(Display.COLOR_BACKGROUND));
        canvas.setTitle("Battery Meter");
        canvas.setCommandListener(this);
        canvas.addCommand(exitCommand);
        
        infoCommand = new Command("Th\u00f4g tin", Command.HELP, 0);
        helpCommand = new Command("Tr\u01a1\u0323 giu\u0301p", Command.HELP, 1);
        
        canvas.addCommand(infoCommand);
        canvas.addCommand(helpCommand);
        
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Ends the midlet right away whatever unconditional is; nothing is saved first.
        notifyDestroyed();
    }

    /**
     * Matches by reference against the commands made in startApp. Exit is handled the same way
     * from the canvas and from the error alert.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            destroyApp(true);
        }
        
        // Showing the canvas again starts its repaint thread, so the level is read again within a
        // second. A new failure brings the alert back.
        if (c == retryCommand) {
            display.setCurrent(canvas);
        }
        
        if (c == okCommand) {
            display.setCurrent(canvas);
        }
        
        if (c == infoCommand) {
            display.setCurrent(infoAlert);
        }
        
        if (c == helpCommand) {
            display.setCurrent(helpAlert);
        }
    }
    
    public void showError(){
        display.setCurrent(errorAlert);
    }
}

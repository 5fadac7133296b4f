/*
 * Starts the game by building a 5-column, 6-row engine and the canvas that shows it. It attaches
 * commands and routes each one to the canvas, the engine or an info alert.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class TenApp extends MIDlet implements CommandListener
{
	private Display display;
	private GameCanvas gameForm;
	private GameEngine game;
	private Command cmdTake,cmdRules,cmdAbout,cmdRestart,cmdExit;
	private Alert msgAbout, msgHelp;
	private final byte Rows, Columns;
	
	public TenApp() 
	{
		Rows=6; Columns=5;
		display=Display.getDisplay(this);
		game = new GameEngine(Rows,Columns);
		cmdTake=new Command("Take/Put",Command.OK,1);
		cmdRules=new Command("Rules",Command.HELP,2);
		cmdAbout=new Command("About",Command.HELP,2);
		cmdExit=new Command("Exit",Command.EXIT,2);
		cmdRestart=new Command("Restart",Command.BACK,2);
	}
	
	public void startApp() 
	{
		// The canvas takes columns as X and rows as Y, matching the engine's column-first grid. A
		// new canvas is built on each start or resume, sharing the same engine so the game state
		// remains.
		gameForm=new GameCanvas(Columns,Rows,display,game);
		
		gameForm.addCommand(cmdRestart);
		gameForm.addCommand(cmdRules);
		gameForm.addCommand(cmdAbout);
		gameForm.addCommand(cmdExit);
		gameForm.addCommand(cmdTake);
		
		msgAbout=new Alert("TEN Mobile","Author: Sample Author\n"+
			"www.sample-games.example",null,AlertType.INFO);
		msgAbout.setTimeout(Alert.FOREVER);
		msgHelp=new Alert("Game Rules",
			"Collect two numbers together that give ten in sum, or four equal-valued numbers "+
			"in block 2x2 cells.",null,AlertType.INFO);
		msgHelp.setTimeout(Alert.FOREVER);
		gameForm.setCommandListener(this);
		display.setCurrent(gameForm);
	}
	
	protected void pauseApp() 
	{	
		// Drops the canvas and the rules alert; startApp recreates both on resume.
		gameForm=null;	
		msgHelp=null;
	}
	protected void destroyApp(boolean unconditional) {notifyDestroyed();}

	public void commandAction(Command c,Displayable s)
	{
		// Take/Put does what the FIRE key does.
		if (c.equals(cmdTake)) {gameForm.ClickButton(); gameForm.repaint();}
		if (c.equals(cmdExit)) destroyApp(true);
		if (c.equals(cmdAbout)) display.setCurrent(msgAbout);
		// Restart clears the field and points in the shared engine and redraws without a new
		// canvas.
		if (c.equals(cmdRestart)) {game.resetGame(); gameForm.repaint();}
		if (c.equals(cmdRules)) display.setCurrent(msgHelp);
	}
	
};

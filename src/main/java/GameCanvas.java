/*
 * Draws a number grid and turns key and pointer input into a cursor position, then into pick-up or
 * move requests to the game engine. A press on an occupied cell asks the engine to pick that digit
 * up. A press on a free cell while a digit is picked up stores the target and starts a thread.
 * That thread moves the digit, removes matching cells, adds new digits and checks for a full
 * field. The cursor and the picked-up cell are kept here, while cell contents, highlights and
 * points are read from the engine on each repaint.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable
{
	private final byte Size_X, Size_Y;	//размеры поля
	private final GameEngine engine;	//движок игры
	private byte pos_x=0, pos_y=0;			//куда ткнул пользователь (координаты х у)	
	private byte selected_x,selected_y;	//из чего ткнул
	private byte target_x, target_y;	// where the move thread puts the digit, as confirmed
	private Thread runThread;	// the last move's thread
	private final int BackgroundColor=64, FieldColor=128, NumColor=0xffffff, SelectedColor=0xffff00, 
	        CursorColor=0x00ff00;
	private byte cell_width, cell_height;
	private byte x_correction, y_correction;
	private Font font1,font2;
	private Display display;
	
	public GameCanvas(byte X,byte Y,Display d,GameEngine e)
	{
		Size_X=X; Size_Y=Y;
		engine=e; display=d;
		// Cells take whole pixels of the screen less a small margin; e.g. a 176-pixel wide screen
		// with 5 columns gives (176-4)/5 = 34.
		cell_width = (byte) ((getWidth()-4) / Size_X);
		cell_height = (byte) ((getHeight()-2) / Size_Y);
		y_correction = (byte) (getHeight()-Size_Y*cell_height);
		// Leftover pixels around the grid; with the numbers above, 176-5*34 = 6. Both paint and
		// pointerPressed shift by half of it, 3, to centre the grid.
		x_correction = (byte) (getWidth()-Size_X*cell_width);
		font1=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		// Steps the digit font down from large to medium to small until it fits the cell height
		// with 2 pixels spare; if small still does not fit, it is kept anyway.
		if (font1.getHeight()>cell_height-2) 
            font1=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		if (font1.getHeight()>cell_height-2) 
            font1=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		font2=Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
		// The score font drops to medium when a sample score would take half the screen width or
		// more.
		if (font2.stringWidth("Points: 500") >= getWidth()/2)
            font2=Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}

	private void Take()
	{
		// Empty cells are ignored without a sound; an occupied cell the engine refuses, one with
		// no free neighbour, plays the error sound.
		if (engine.is_free(pos_x, pos_y)) return;
		if (engine.take(pos_x, pos_y)) {
			selected_x = pos_x;
			selected_y = pos_y;
		} else {
			AlertType.ERROR.playSound(display);
		}
	}
    
    /**
     * Runs one move on its own thread so the pauses between steps do not block key handling;
     * ClickButton ignores presses until it ends.
     */
    public void run()
    {
        if (engine.put(target_x, target_y)) 
        {
            // проверка сгораний
            repaint();
            // попытаемся подождать...
            try {Thread.sleep(100);} catch (Exception ex) {}
            // The loop makes exactly two passes: the first removes matches made by the move and
            // then adds new digits, the second removes matches the new digits made and then ends.
            boolean add_digits=true; //1-я итерация
            do {
                if (engine.FindFired()) {
                    repaint();
                    AlertType.CONFIRMATION.playSound(display);
                    try {Thread.sleep(500);} catch (Exception ex) {}
                    engine.Fire();
                    repaint();
                }

                if (add_digits) {
                    try {Thread.sleep(200);} catch (Exception ex) {}
                    engine.Add();
                    repaint();
                    try {Thread.sleep(250);} catch (Exception ex) {}
                    add_digits = false;
                } else add_digits = true;
            } while (!add_digits); //после добавления ещё раз проверяем сгорания
            Alert message=new Alert("Game over","No anymore free cells at field!\nGame Over!",
                                    null,AlertType.INFO);
            message.setTimeout(Alert.FOREVER);
            // The alert is built on every move but shown only when no free cell is left after both
            // passes.
            if (engine.getFreeCellsCount()==0)
                display.setCurrent(message);
        }
        else 
        {
            // The engine refused the move because no path of free cells leads from the picked-up
            // digit to the target.
            Alert message=new Alert("TEN","Impossible moving!",null,AlertType.WARNING);
            message.setTimeout(900);
            display.setCurrent(message);
        }

    }
    
	private void Put()
    {
        // The target is copied so the thread keeps it even if the cursor moves during the pauses.
        target_x = pos_x; target_y = pos_y;
        runThread = new Thread(this);
        runThread.start();
    }
	public void ClickButton()
	{
		if (runThread!=null && runThread.isAlive()) return;	// no press counts while a move plays
		// Pressing another occupied cell while a digit is picked up goes to Take and picks the new
		// one instead.
		if (engine.is_selected() && engine.is_free(pos_x,pos_y))
		{
			Put();
		} else {
			Take();
		}
	}
	public void keyPressed(int keyCode)
	{
		// Cursor moves stop at the grid edges; FIRE acts like the Take/Put command.
		switch (getGameAction(keyCode)) {
			case GameCanvas.UP:
			    if (pos_y>0) pos_y--;
				break;
			case GameCanvas.LEFT:
			    if (pos_x>0) pos_x--;
				break;
			case GameCanvas.RIGHT:
			    if (pos_x<Size_X-1) pos_x++;
				break;
			case GameCanvas.DOWN:
			    if (pos_y<Size_Y-1) pos_y++;
				break;
			case GameCanvas.FIRE:
				ClickButton();
				break;
		}
		repaint();
	}
	public void keyRepeated(int keyCode) {keyPressed(keyCode);}
	public void pointerPressed(int x,int y)
	{
		x-=x_correction/2; y-=y_correction/2;	// the grid is drawn shifted, as in paint
		// A touch outside the grid leaves that coordinate unchanged; e.g. with 34-pixel cells and
		// shift 3, x=80 becomes 77 and selects column 2.
		if (x>0 && x<cell_width*Size_X) pos_x=(byte) (x/cell_width);
		if (y>0 && y<cell_height*Size_Y) pos_y=(byte) (y/cell_height);
		repaint();
	}
    //выделение резинкой (кирпичики для квадратика)
	private void showCursor(byte pos_x,byte pos_y,Graphics g)
	{
		g.setColor(CursorColor);
		// Each corner gets an L of two 2-pixel bars a third of the cell width long; 34-pixel cells
		// give bars of 11.
		byte fw=(byte) (cell_width / 3);
		g.fillRect(pos_x*cell_width+1,  pos_y*cell_height+1,fw, 2);
		g.fillRect(pos_x*cell_width+1,  pos_y*cell_height+1,2, fw);
		g.fillRect((pos_x+1)*cell_width-fw,  pos_y*cell_height+1,fw, 2);
		g.fillRect((pos_x+1)*cell_width-2,  pos_y*cell_height+1,2, fw);
		g.fillRect(pos_x*cell_width+1,  (pos_y+1)*cell_height-2,fw, 2);
		g.fillRect(pos_x*cell_width+1,  (pos_y+1)*cell_height-fw,2, fw);
		g.fillRect((pos_x+1)*cell_width-fw,  (pos_y+1)*cell_height-2,fw, 2);
		g.fillRect((pos_x+1)*cell_width-2,  (pos_y+1)*cell_height-fw,2, fw);
	}
	public void paint(Graphics g)
	{
		g.setColor(BackgroundColor);
		g.fillRect(0,0,g.getClipWidth(), g.getClipHeight());
        // Shifts all drawing by half the spare pixels, the same shift pointerPressed takes off
        // touch coordinates.
        g.translate(x_correction/2, y_correction/2);
		g.setColor(FieldColor);
		g.fillRect(0,0,cell_width*Size_X, cell_height*Size_Y);
        //draw lines
		g.setColor(0xc0c0c0);
        byte i,j;
        for (i=0;i<=Size_X;i++) 
            g.drawLine(i*cell_width, 0, i*cell_width, cell_height*Size_Y);
        for (j=0;j<=Size_Y;j++) g.drawLine(0, j*cell_height, cell_width*Size_X, j*cell_height);
        for (j=0;j<Size_Y;j++)
            for (i=0;i<Size_X;i++)
            {
                if (engine.is_free(i,j)) continue;
                // Cells marked for removal get a yellow fill and a black digit so the match shows
                // during the pause before Fire.
                if (engine.is_fired(i,j)) {
                    g.setColor(SelectedColor);
                    g.fillRect(i*cell_width+1, j*cell_height+1, cell_width-1, cell_height-1);
                }
                g.setColor(engine.is_fired(i,j)?0:NumColor);
                g.setFont(font1);
                g.drawChar(engine.getCell(i,j), i*cell_width+cell_width/2, j*cell_height+2, 
                       Graphics.TOP|Graphics.HCENTER);
            }
        showCursor(pos_x,pos_y,g);
        // The picked-up cell gets a second set of corners.
        if (engine.is_selected()) showCursor(selected_x,selected_y,g);
        g.setColor(0xff0080);
		String points_str="Points: "+Integer.toString(engine.getPoints());
		g.setFont(font2);
		// The score is right-aligned 4 pixels inside the grid's right edge, at the top.
		g.drawString(points_str, cell_width*Size_X-4, 1, Graphics.TOP | Graphics.RIGHT);
	}
}

/*
 * Keeps the number grid, places new digits, checks moves, and finds and removes matching cells
 * while counting points. The grid is indexed by column then row, with 0 meaning empty and 1 to 9 a
 * digit, and a counter tracks filled cells. A move is take then put: take picks up a digit that
 * has a free neighbour, and put moves it along free cells. FindFired then marks cells that pair to
 * ten with a neighbour or form a 2x2 block of one digit, keeping their points pending. Fire adds
 * those points and empties the marked cells.
 */
import java.util.Random;

class GameEngine{
	// preferences
	private final byte Rows, Columns;
    //матрица ячеек
	private byte [][] game_field;
    //был ли сделан ход и его координаты
	private byte selected_x,selected_y;
	private boolean is_selected=false;
    //кол-во цифр на поле на данный момент
	private byte digits;
	private int points;
    //промежуточный счет
	private byte pending_points;
	private boolean [][] fired_matrix;
	private Random digit_generator, cell_generator;
	public GameEngine(byte Rows,byte Columns){
		this.Rows=Rows; this.Columns=Columns;
		digit_generator = new Random();
		cell_generator = new Random();
		resetGame();
	}
	public boolean is_selected(){return is_selected;}
	public void resetGame()
	{
		game_field = new byte[Columns][Rows];
		is_selected = false;
		points=0; digits=0;
		Add();
	}
	private void PushOne(byte number)
	{
		// On a full field the digit is dropped without notice.
		if (digits >= Rows*Columns) return;
		// Picks the n-th empty cell in row order; e.g. 30 cells and 3 digits give n from 0 to 26,
		// and the scan counts only empty cells until it reaches n.
		byte idx_free = (byte) (Math.abs(cell_generator.nextInt()) % (Rows*Columns - digits));
		byte index=0;
		for (byte i=0;i<Rows;i++)
			for (byte j=0;j<Columns;j++)
				if (game_field[j][i]==0)
				{
					if (index==idx_free)
					{
						game_field[j][i]=number;
						digits++;
						return;
					}
					index++;
				}
	}
	public void Add()
	{
		// Each round adds one random digit plus a pair that sums to ten, such as 3 and 7, so three
		// cells fill when space allows.
		PushOne((byte) (1+Math.abs(digit_generator.nextInt()) % 9));
		
		byte pair_digit = (byte) (1+Math.abs(digit_generator.nextInt()) % 9);
		PushOne(pair_digit);
		PushOne((byte) (10-pair_digit));
		System.out.println("Добавлено!\nЦифр на поле: "+digits);
	}
	public void AddOne()
	{
		PushOne((byte) (1+Math.abs(digit_generator.nextInt()) % 9));
	}
	public byte getFreeCellsCount(){return (byte) (Rows*Columns-digits);}
	public boolean is_free(byte x,byte y){return game_field[x][y]==0;}
	public int getPoints() {return points;}
	public char getCell(byte x,byte y)
	{
		// Digits map to '1'..'9' by offset from '0'; an empty cell shows as a space.
		return (char) ((game_field[x][y]==0) ? ' ' : ('0'+game_field[x][y]));
	}
	private boolean no_block (byte selected_x,byte selected_y)
	{
        // A digit can be picked up only if at least one orthogonal neighbour is free.
        return selected_x>0 && is_free((byte) (selected_x-1),selected_y) || 
               selected_x<Columns-1 && is_free((byte) (selected_x+1),selected_y) || 
               (selected_y>0 && is_free(selected_x,(byte) (selected_y-1))) || 
               (selected_y<Rows-1 && is_free(selected_x,(byte) (selected_y+1)));
	}
	public boolean take(byte x,byte y)
	{
		if (game_field[x][y]!=0 && no_block(x, y)) {
			selected_x=x; selected_y=y; is_selected=true;
			return true;
		} else return false;
	}
	private boolean can_move (byte selected_x,byte selected_y,byte x,byte y)
	{
		boolean[][] test_matrix = new boolean[Columns][Rows];
		test_matrix[selected_x][selected_y]=true;
		// Flood fill from the picked-up cell over free cells. Repeating the sweep once per cell
		// lets the filled area spread in any direction regardless of scan order, and the result is
		// whether the target was reached.
		for (byte k=0;k<Columns*Rows;k++)
			for (byte i=0; i<Columns; i++)
				for (byte j=0; j<Rows; j++)
					if (test_matrix[i][j])
					{
						if (i>0 && is_free((byte) (i-1),j))
							test_matrix[i-1][j]=true; //left
						if (i<Columns-1 && is_free((byte) (i+1),j))
							test_matrix[i+1][j]=true; //right
						if (j>0 && is_free(i,(byte) (j-1)))
							test_matrix[i][j-1]=true; //up
						if (j<Rows-1 && is_free(i,(byte) (j+1)))
							test_matrix[i][j+1]=true; //down
					}
		return test_matrix[x][y];
	}
	public boolean put (byte x,byte y)
	{
		if (is_free(x,y) && can_move (selected_x,selected_y,x,y)) {
			game_field[x][y]=game_field[selected_x][selected_y];
			game_field[selected_x][selected_y]=0;
			is_selected=false;
			return true;
		} else return false;
	}
	private boolean makes_ten(byte x,byte y,byte digit)
	{
		// Empty cells are 0 and digits at most 9, so an empty cell never makes ten.
		if (game_field[x][y]+digit==10){
			// Points are added only when the neighbour is not yet marked, so a pair scores 10
			// once. E.g. with 3 at (0,0) and 7 at (1,0), the first cell scores 10 and marks
			// itself; the second finds the first marked and only marks itself.
			if (!fired_matrix[x][y]) pending_points+=10;
			return true;
		} else return false;
	}
	private void testFriends (byte x,byte y)
	{
		if (x>0 && makes_ten((byte) (x-1),y,game_field[x][y]))
            fired_matrix[x][y]=true;
		if (y>0 && makes_ten(x,(byte) (y-1),game_field[x][y]))
            fired_matrix[x][y]=true;
		if (x<Columns-1 && makes_ten((byte) (x+1),y,game_field[x][y]))
            fired_matrix[x][y]=true;
		if (y<Rows-1 && makes_ten(x,(byte) (y+1),game_field[x][y]))
            fired_matrix[x][y]=true;
	}
	public boolean FindFired()
	{
		fired_matrix = new boolean[Columns][Rows];
		pending_points=0;
		for (byte i=0;i<Columns;i++)
			for (byte j=0;j<Rows;j++)
				if (!fired_matrix[i][j])
					testFriends(i,j);
		// Pairs are found first, so a 2x2 block counts only if none of its cells is already in a
		// pair.
		for (byte i=0;i<Columns-1;i++)
			for (byte j=0;j<Rows-1;j++)
				EqTest(i,j);
		System.out.println("найдено сгорающих: "+(pending_points/5));
		return pending_points>0;
	}
	private void EqTest(byte i,byte j)
	{
		if (game_field[i][j]>0 && 
			 game_field[i][j] == game_field[i+1][j] && 
			 game_field[i+1][j]==game_field[i+1][j+1] && 
			 game_field[i][j+1]==game_field[i+1][j+1] &&
			 !fired_matrix[i][j] && !fired_matrix[i+1][j] && 
			 !fired_matrix[i][j+1] && !fired_matrix[i+1][j+1])
		{
			// A block scores four times its digit, e.g. four 5s give 20.
			pending_points+=game_field[i][j]*4;
			fired_matrix[i  ][j  ]=true;
			fired_matrix[i+1][j  ]=true;
			fired_matrix[i  ][j+1]=true;
			fired_matrix[i+1][j+1]=true;
		}
	}
	public synchronized boolean is_fired(byte i,byte j)
	{
		// After Fire the matrix is null and pending_points is 0, so this guard keeps paint from
		// touching it.
		return pending_points>0 && fired_matrix[i][j];
	}
	/**
	 * Shares the lock with is_fired so paint never sees points pending while the matrix is already
	 * null. It must follow FindFired, which builds the matrix.
	 */
	public synchronized void Fire()
	{
		System.out.println("Удалено!");
		points+=pending_points;
		for (byte i=0;i<Columns;i++){
			for (byte j=0;j<Rows;j++){
				if (fired_matrix[i][j]) {
					game_field[i][j]=0;
					digits--;
		}}}
		System.out.println("Цифр на поле: "+digits+'\n');
		fired_matrix=null;
		pending_points=0;
	}
}

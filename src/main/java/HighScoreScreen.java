/*
 * Keeps three boards of ten scores and names in memory, read from the record store under
 * "highscore_agent" on construction and rebuilt from defaults if that read fails. buildBoardScreen
 * turns one board into animated text rows. showNameEntry opens a name-entry container, and keys
 * reach onKeyPressed only while state is 2. Confirming a non-empty name inserts the pending score
 * into its sorted slot, saves every board and reports back through the listener or the game;
 * cancelling leaves the scores unchanged. onUpdate adds key repeat for the name field.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public final class HighScoreScreen extends Screen
implements ActionHandler 
{
	private boolean dirty = false, saving = false;
	private int state;
	/**
	 * boardCount and entryCount fix both the array sizes and the stored record layout; margin
	 * separates the score and name columns.
	 */
	private final static int margin = Assets.tileSize / 4, boardCount = 3, entryCount = 10;
	private Assets game;
	// scores and names of each board
	private int[][] scores;
	private String[][] names;
	private String placeholderName;
	/**
	 * Static, so the last confirmed name is shared by all instances, saved as the first field of
	 * the record and offered again in the name field.
	 */
	private static String playerName = "", defaultPlayerName = "ace";
	/**
	 * Holds the row of the last inserted score, or -1; buildBoardScreen blinks that row once and
	 * then resets it.
	 */
	private int insertedIndex,
	// board the name is entered for
	boardIndex,
	newScore;
	private Screen doneButton;
	private BitmapFont titleFont;
	private Cursor scoreStyle = new Cursor(-1, 1, 
			32, GameCanvas.width), 
	nameStyle = new Cursor(-1, 1, 
			33, GameCanvas.width);
	
	private TextInputField nameField;
	/**
	 * Counts consecutive updates during which UP or DOWN is held.
	 */
	private int repeatCount = 0;
	
	public HighScoreScreen(final Assets g, final int boards, final int entries) 
	{
		super();
		
		game = g;
		
		insertedIndex = -1;
		
		titleFont = g.getFontHolder();
		
		scores = new int[boardCount][entryCount];
		names 	= new String[boardCount][entryCount];

		// attrs[2] is the value onUpdate switches on; the name-entry container gets 6023 instead.
		attrs[2] = (short) 12071;
		
		for (int j = 0; j < boardCount; j++)
			for (int i = 0; i < entryCount; i++)
				names[j][i] = defaultPlayerName;
		
		final StringBuffer phold = new StringBuffer();
		// 9 characters
		for (int i = 0; i < 9; ++i)
			phold.append("M");
		// Measured but never shown: its width sizes both the name column and the entry field.
		placeholderName = phold.toString();
		
		// If reading fails part way, fillDefaultScores replaces every score, but any names already
		// read stay.
		try
		{
			loadScores();
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
			fillDefaultScores();
		}	
	}

	private final void fillDefaultScores()
	{
		int score;
		for (int j = 0; j < boardCount; ++j)
		{
			// Filled from the last entry upward so the board is descending; with a lowest score of
			// 1000 and a step of 500, entry 9 holds 1000 and entry 0 holds 5500.
			score = game.getLowestDefaultScore(j);
			for (int i = entryCount - 1; i >= 0; --i)
			{
				scores[j][i] = score;
				score += game.getDefaultScoreStep(j);
			}			
		}
		
	}
	
	public final void onKeyPressed(final int key) 
	{
		// Only state 2, set by showNameEntry, reacts to keys; buildBoardScreen sets state 1.
		switch (state)
		{
		case 2:
			switch (key)
			{
			case Canvas.KEY_POUND:
			case 17:
				// Confirming with an empty name does nothing, consistent with the done button
				// being hidden.
				if (nameField.getText().length() > 0)
				{
					playerName = nameField.getText();
					// currentScreen here is the name-entry container that showNameEntry pushed.
					game.currentScreen.dispose();
					final int board = boardIndex, score = newScore;
					final String name = playerName;
					insertedIndex = -1;
					// The first entry not above the new score becomes its slot, so a tie ranks the
					// new score above the old one; for 900, 800, 700 and a new 800, the slot is 1.
					for (int i = 0; i < entryCount; ++i)
					{
						if (scores[board][i] <= score)
						{
							insertedIndex = i;
							break;
						}
					}
					// insert in sorted position if found
					if (insertedIndex != -1)
					{
						// Shifts lower entries down one place and drops the former last entry; if
						// no slot was found, nothing changes, but the boards are still saved.
						for (int i = entryCount - 1; i > insertedIndex; i--)
						{
							scores[board][i] = scores[board][i - 1];
							names[board][i] = names[board][i - 1];
						}
						scores[board][insertedIndex] = score;
						names[board][insertedIndex] = name;						
					}
					try
					{
						// A failed save is only printed; the inserted score stays in memory
						// anyway.
						saveScores();
					}
					catch (final Exception ex)
					{
						ex.printStackTrace();
					}
					// go back to highscores list
					if (listener != null)
						listener.onAction(this, 12071202);
					else
					{	
						game.openHighScores();
						game.activateHighScores();
					}
				}
				break;					
				
			case 15:
			case Canvas.KEY_STAR:
				// Cancelling discards the pending score without saving anything.
				game.currentScreen.dispose();
			if (listener != null)
			{
				listener.onAction(this, 12071201);
				return;
			}
			game.changeMode((byte) 103);
			game.showOptionsMenu();
				break;
				
			default:
				// Any other key edits the field, and the done button is refreshed because the text
				// may have become empty or non-empty.
				nameField.onKey(key);
				updateDoneButton();
				break;
			}
			
		default:
			break;
		}
	}
	
	// show the char keyboard to modify
	public final void showNameEntry(final int index, final int score)
	{
		boardIndex = index;
		newScore = score;
		// State 2 routes later key presses to the name-entry branch of onKeyPressed.
		state = 2;
		Container content = new Container(0, 0, GameCanvas.width, GameCanvas.height);
		
		content.setColor(Assets.getTextColor());
		game.customizeScreen(content);
		
		final TextLabel longName = new TextLabel(game.getFontHolder(), nameStyle, placeholderName, null);
		final int[] bds = longName.getBounds();
		// Uses the same width formula as a board row: twice the placeholder width plus margin.
		final Cursor phStyle = new Cursor(-1, 1, 
				34, (bds[2] << 1) + margin);
		
		final Screen prompt = game.createLabelItem(content, game.getLocalized("G_ENTER_NAME", "enter your name"), 
				(short) 0, 
				0,
				new int[] {Assets.tileSize, Assets.tileSize, Assets.tileSize, Assets.tileSize * 3});
		// input field
		nameField = new TextInputField(this, 
				game.getFontHolder(),
				phStyle, 
				Assets.getTextColor(),
				9,
				null);
		
		nameField.setText(playerName);
		nameField.setColor(Assets.getTextColor());
		nameField.position[0] = GameCanvas.width / 2;
		// Placed one tile above the prompt's bottom edge.
		nameField.setBottom(prompt.getBottom() - Assets.tileSize);
		nameField.setInputMode(2);
		
		content.add(nameField);
		// done button - hidden while the name is empty
		doneButton = game.createLabelItem(content, 
				Assets.keyHints? 
						"# " + game.getLocalized("G_DONE", "done")
						:
							game.getLocalized("G_DONE", "done"), 
				(short)6021, 
				0);
		
		// Sits in the bottom-right corner; its "# " hint, like the "* " on cancel, names the key
		// that onKeyPressed treats as confirm.
		doneButton.setBottom(GameCanvas.height);
		doneButton.setRight(GameCanvas.width);
		doneButton.listener = this;
		updateDoneButton();

		final Screen cancelButton = game.createLabelItem(content, 
				Assets.keyHints? 
						"* " + game.getLocalized("G_CANCEL", "cancel")
						:
							game.getLocalized("G_CANCEL", "cancel"), 
				(short)6022, 
				0);
		cancelButton.setBottom(GameCanvas.height);
		cancelButton.setLeft(0);
		cancelButton.listener = this;
		
		// 6023 makes onUpdate apply key repeat to this container.
		content.attrs[2] = (short) 6023;
		content.listener = this;
		game.pushScreen(content);
		// currentScreen must point here so onKeyPressed disposes this container on confirm or
		// cancel.
		game.currentScreen = content;
	}
	
	private final void updateDoneButton()
	{
		// Called after every edit, so the button tracks whether any name text exists.
		final String name = nameField.getText();
		if (name.length() == 0)
		{
			doneButton.hide();
			doneButton.listener = null;
		}
		else
		{
			doneButton.show();
			doneButton.listener = this;
		}
	}
	
	/**
	 * Example with entries from 500 down to 50 in steps of 50: 60 returns true, 50 returns false
	 * either way, and 500 returns true only when firstPlace is set, because 450 and lower are
	 * below it.
	 */
	public final boolean containsScore(final int boardIndex, final int newScore, final boolean firstPlace)
	{
		// an equal score does not count unless firstPlace is set
		if (!firstPlace)
			for (int i = 0; i < entryCount; ++i)
			{
				if (scores[boardIndex][i] == newScore)
					return false;
			}
		// True if any entry is lower; on a descending board this means beating the last entry.
		for (int i = 0; i < entryCount; ++i)
			if (scores[boardIndex][i] < newScore)
				return true;
		return false;
	}
	
	/**
	 * create the screen that contains a list of scores for given board 
	 */
	public final Container buildBoardScreen(final int boardIndex)
	{
		// State 1 leaves onKeyPressed inert while the list is shown.
		state = 1;
		Container content = new Container(0, 0, GameCanvas.width, GameCanvas.height);
		
		content.setColor(Assets.getTextColor());
		game.customizeScreen(content);
		
		int y = Assets.tileSize, itemY = GameCanvas.height;
		final TextLabel scoreLabel = new TextLabel(titleFont, scoreStyle, "0000000", null);
		int[] bds;
		
		final TextLabel longName = new TextLabel(titleFont, nameStyle, placeholderName, null);

		bds = longName.getBounds();
		// Each row is twice the widest name plus margin wide and one label high; spacing is a
		// sixth of a tile.
		final int entryWidth = (bds[2] << 1) + margin, 
		entryHeight = bds[3], spacing = Assets.tileSize / 6;
		
		Image txtImage; 
		Graphics g;
		Screen row;
		// entry 0 is the header
		for (int i = 0; i <= entryCount; ++i)
		{		
			// Row i shows entry i-1, so eleven rows are built for ten entries.
			if (i > 0)
			{
				scoreLabel.setText(GameCanvas.padNumber(scores[boardIndex][i - 1], 7));
				longName.setText(names[boardIndex][i - 1]);
			}
			else	// name in header
			{
				scoreLabel.setText(game.getLocalized("G_HIGHSCORES", "highscores"));
			}
			// Each row is drawn into its own image whose background is filled with RED, the same
			// colour then passed to applyColorKey.
			txtImage = GameCanvas.createBlankImage(entryWidth, entryHeight, 0);	
			g = txtImage.getGraphics();
			g.setColor(GameCanvas.RED[0], GameCanvas.RED[1], GameCanvas.RED[2]);
			g.fillRect(0, 0, entryWidth, entryHeight);
			
			if (i > 0)
			{
				// Score and name are drawn at points half a margin right and half a margin left of
				// the image centre, which separates the two columns.
				scoreLabel.draw(g, (txtImage.getWidth() / 2) + (margin / 2), 0);
				longName.draw(g, (txtImage.getWidth() / 2) - (margin / 2), 0);
			}
			else
			{
				// The header text is centred by subtracting half its measured width.
				scoreLabel.draw(g, txtImage.getWidth() / 2 - scoreLabel.getBounds()[2] / 2, 0);
			}
			txtImage = GameCanvas.applyColorKey(txtImage, GameCanvas.RED);
		
			row = new Screen(new Animation(txtImage));
			// center
			row.position[0] = GameCanvas.width / 2;
			// Start positions stack downward from the bottom edge of the screen and are spread an
			// extra third of a tile apart compared with the y values handed to the tweens.
			row.setTop(itemY);
			itemY += txtImage.getHeight();
			// wider gap after the header
			if (i > 0)
				itemY += spacing;
			else
				itemY += spacing << 2;
			itemY += Assets.tileSize / 3;
			if (insertedIndex >= 0 && (i - 1) == insertedIndex)
			{
				row.setState(Assets.blinkState);
				// just once, unless revisited
				insertedIndex = -1;
			}
			final BouncingValue tween = new BouncingValue(row, 16);
			// y is the running layout position; with a tile of 24 the spacing is 4, so the gap
			// after the header is 16 and after each entry is 4.
			tween.setParam(1, y);
			tween.setParam(4, 9);
			tween.setParam(10220222, 0);
			
			tween.setParam(3, -(Assets.tileSize / 2));
			
			row.addControl(tween);
			
			content.add(row);
			y += txtImage.getHeight() + (i > 0 ? spacing : spacing << 2);
		}
		return content;
	}	
	
	
	private final void loadScores() throws IOException, RecordStoreException
	{
		// Read order must match saveScores: the player name, then for each board ten pairs of an
		// int score and a UTF name; a shorter record throws and falls back to defaults.
		final DataInputStream in = Assets.readRecord("highscore_agent");
		int i, j;
		playerName = in.readUTF();
		for (j = 0; j < boardCount; ++j)
			for (i = 0; i < entryCount; ++i)
			{
				scores[j][i] = in.readInt();
				names[j][i] = in.readUTF();
			}
		in.close();
	}

	private final void saveScores() throws IOException, RecordStoreException
	{
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bos);
		int i, j;
		out.writeUTF(playerName);		
		for (j = 0; j < boardCount; ++j)
		{
			for (i = 0; i < entryCount; ++i)
			{
				out.writeInt(scores[j][i]);
				out.writeUTF(names[j][i]);
			}
		}
		out.close();
		// The whole record is built in memory first and then written in one call.
		Assets.writeRecord("highscore_agent", bos.toByteArray());
	}

	public final void onRemoved(final Screen screen) {}

	public final void onAnimationEnd(final Screen screen, final Animation animation) {}

	public final boolean onUpdate(final Screen screen) 
	{
		switch (screen.attrs[2])
		{
		case 6023:
			// a held key is passed to the name field every 8 ticks
			if (game.isKeyDown(Canvas.UP))
			{ 
				// UP and DOWN share the counter, which resets when neither is held; holding UP for
				// 20 updates sends it twice, at updates 8 and 16.
				++repeatCount;
				if (repeatCount == 8)
				{
					nameField.onKey(Canvas.UP);
					repeatCount = 0;
				}
			}
			else if (game.isKeyDown(Canvas.DOWN))
			{ 
				++repeatCount;
				if (repeatCount == 8)
				{
					nameField.onKey(Canvas.DOWN);
					repeatCount = 0;
				}
			}
			else
				repeatCount = 0;
			break;
		}
		
		return true;
	}
	
	public final boolean onCollision(final Screen screen) { return true; }

	public final boolean onControlEvent(final Screen screen, int axis, int event) 
	{ return true; }

	public final void onAction(final Screen screen, final int action) 
	{
	}
}

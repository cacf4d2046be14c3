/*
 * Runs a column-drop gem puzzle on a sprite canvas. Gems leave a five-slot queue, travel to the
 * column under the mouse pointer, drop into an 11-by-6 grid, and orthogonally connected groups of
 * three or more matching pieces clear for points. Every sprite lives in m_sprites at a fixed slot:
 * grid cells start at 10, queue gems start at 82, and signs and buttons sit from 87 up. setImages
 * fills these slots in data-file order. nextFrame drives a START, PLAY, PAUSE, DELAY, SCORE state
 * machine, and in PLAY it calls checkArrival, updateQueue, countdownChains and checkFireTimeout
 * once per frame, while the mouse and key handlers switch states and fire or speed up the front
 * gem.
 */
package draberel;

import wellefen.RandomGenerator;
import wellefen.User;

import java.awt.Event;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;

import sprite.AnimateSprite;
import sprite.ButtonSprite;
import sprite.GameCanvas;
import sprite.NumberSprite;
import sprite.Sprite;
import sprite.SpriteBase;

public class GemCanvas extends GameCanvas {
  /**
   * Holds one of the state constants below; both the frame loop and the input handlers read and
   * change it.
   */
  private volatile int m_state = START;
  private static final int START = 1;
  private static final int PLAY = 2;
  private static final int DELAY = 3;
  private static final int PAUSE = 4;
  private static final int SCORE = 5;  // Display final score
  private static final int NUMGEMS = 6;
  private static final int GRIDWIDTH = 6;
  private static final int GRIDHEIGHT = 11;
  private boolean m_musicOn = true;
    
  private int m_score;
  private int m_level;
  /**
   * Current increment of the animated score counter in nextFrame; it resets to 1 once the display
   * catches up.
   */
  private int m_scoreStep;
  private int m_gemSize;
  private int m_startX;
  private int m_startY;
  private int m_gridX;
  private int m_gridY;
  private int m_xOffset;
  private int m_yOffset;
  /**
   * Frame count at which the last gem was fired; 0 means none has been fired this level, which
   * turns off the auto-fire timeout.
   */
  private int m_landed = 0;
  private boolean m_combo = false;
  private int m_fallSpeed;
  /**
   * Frames a ready gem may wait before checkFireTimeout fires it; updateQueue lowers this as the
   * level goes on.
   */
  private int m_ticks;
  /**
   * Every m_inc-th gem taken from the queue lowers m_ticks by one.
   */
  private int m_inc;
  /**
   * Gems still to be dropped this level; queue slots at or beyond this count are hidden, and the
   * level ends when it reaches 0 and the grid stops moving.
   */
  private int m_remaining;
  /**
   * True while the front queue gem sits under the finger and can be fired.
   */
  private boolean m_ready;
  /**
   * Combo depth used to multiply group points; a clear that includes a freshly fired gem resets
   * it, and each later clear while m_combo is false raises it.
   */
  private int m_comboLevel = 0;
  private boolean m_chaining = false;
  private RandomGenerator m_random = new RandomGenerator();
  private int m_stateTimer;
  private int m_pointsDisplay;
  private long m_pointsDisplayTimer;
  private SpriteBase m_hit = null;

  /**
   * Only PLAY and PAUSE swap; in any other state a call does nothing. Slot 89 is the "paused"
   * sign, and frame 1 of the pause button shows the play icon.
   */
  private void togglePause()
  {
    if (m_state == PLAY) {
      m_state = PAUSE;
      setMusic(false);
      // Show "paused"
      m_sprites[89].show(true);
      // Hide the "pause" button, show the "play" button
      AnimateSprite b = (AnimateSprite)m_sprites[5];
      b.setFrame(1);
    } else if (m_state == PAUSE) {
      m_state = PLAY;
      m_sprites[89].show(false);
      setMusic(m_musicOn);
      AnimateSprite b = (AnimateSprite)m_sprites[5];
      b.setFrame(0);
    }
  }

  /**
   * Handles the event saved by the canvas base class. Clicks run under a wait cursor because
   * handleClick can start a whole level.
   */
  public boolean processEvent()
  {
    if (m_saveEvent != null) {
      Event evt = m_saveEvent;
      if (evt.id == Event.MOUSE_DOWN) {
        waitCursor();
        handleClick(evt);
        normalCursor();
        m_hit = null;
      }
      else if (evt.id == Event.MOUSE_DRAG || evt.id == Event.MOUSE_MOVE) {
        trackMouse(evt);
      } // Action event
      else if (evt.id == Event.ACTION_EVENT) {
        if (evt.arg instanceof String) {
          String arg = (String)evt.arg;
        }
      }
    } // If we had a "Save Event"
    return true;
  }
  
  /**
   * In PLAY, snaps the finger, and a ready gem with it, to the grid column under the pointer.
   * Otherwise it sets hover states on the start and optional buttons. Example: with gemSize 20 and
   * gridX 40, a pointer at x 95 gives column (95-40)/20 = 2, which is pixel 80.
   */
  private synchronized boolean trackMouse(Event e)
  {
    boolean cursor = false;

    if (m_state == PLAY) {
      // Move the "gem finger"
      Sprite s = (Sprite)m_sprites[3];
      int x = (e.x - m_gridX) / m_gemSize;
      // Clamping keeps the finger inside the six columns when the pointer is left or right of the
      // grid.
      if (x < 0)
        x = 0;
      if (x > GRIDWIDTH - 1)
        x = GRIDWIDTH - 1;
      x = m_gridX + x * m_gemSize;
      if (m_ready) {
        // If a gem is ready, it sits under the gem pipe.  Move it, too.
        AnimateSprite f = gemAt(0);
        f.setPosition(x, f.getY());
      }
      s.setPosition(x + m_xOffset, s.getY());
    } else {
      // If in start state, check all the buttons
      for (int i = 93; i <= 94; i++) {
        ButtonSprite b = (ButtonSprite)m_sprites[i];
        if (b != null && b.enabled()) {
          if (b.hittest(e.x, e.y)) {
            // Button state 2 marks the button under the pointer, and state 1 marks the others.
            b.setState(2);
            cursor = true;
          } else {
            b.setState(1);
          }
        }
      }
    }
    // Always check the pause button
    AnimateSprite b = (AnimateSprite)m_sprites[5];
    if (b.visible() && b.hittest(e.x, e.y)) {
      cursor = true;
    }
    if (cursor) {
      handCursor();
    } else {
      normalCursor();
    }
    return true;
  }

  /**
   * Moves a falling gem down one step at m_fallSpeed. Once it reaches its row's pixel, it either
   * passes itself to the empty cell below, which keeps falling on later frames, or stops. A gem
   * travels down the grid by hopping from cell sprite to cell sprite.
   */
  private void fall(GemSprite g, int row, int col)
  {
    int limit = m_gridY + m_gemSize * row;
    if (g.getY() < limit) {
      g.fall(m_fallSpeed, limit);
      if (g.getY() < limit) {
        return;
      }
    }
    if (row < GRIDHEIGHT - 1) {
      GemSprite c = (GemSprite)m_sprites[cellIndex(row + 1, col)];
      // A clearing cell counts as occupied, so gems wait on it until it is gone.
      if (!c.visible() && !c.clearing()) {
        c.makecopy(g);
        g.show(false);
        c.show(true);
        return;
      }
    }
    g.stopFall();
  }
    
  /**
   * Allocates the 95 sprite slots before loading the data file, because setImages writes into them
   * by index.
   */
  public void InitCanvas(URL url, User u, String strDataFile, int nDelay)
  {
    super.InitCanvas(url, u, strDataFile, nDelay);
    m_sprites = new SpriteBase[95];
    if (strDataFile == null || strDataFile.length() == 0) {
      m_strDataFile = "draberel.dat";
    }
    loadDataFile(url);
  }
    

  /**
   * Returns the lowest empty row above the first occupied cell of a column, -1 if row 0 is
   * occupied, or GRIDHEIGHT-1 for an empty column. Example: gems at rows 8 to 10 stop the walk
   * with counter 8, so the result is 7.
   */
  private int findRow(int col)
  {
    int counter = 0;
    // Walk down the column to the first occupied cell
    for (int i = cellIndex(0, col); ; i += GRIDWIDTH) {
      if (m_sprites[i].visible()) {
        // A clearing gem in row 0 is walked past so a column about to open up is not treated as
        // full; deeper down any visible gem stops the walk.
        if (counter > 0 || !((GemSprite)m_sprites[i]).clearing())
          break;
      }
      counter++;
      if (counter >= GRIDHEIGHT)
        return GRIDHEIGHT - 1;
    }
    return counter - 1;
  }

  /**
   * A click while the front gem is already travelling (positive launch speed) relaunches it at 50
   * to hurry it toward the finger.
   */
  private synchronized void launchGem()
  {
    if (m_remaining == 0) {
      return;
    }
    GemSprite g = gemAt(0);
    if (g.launchSpeed() > 0) {
      g.launch(50);
    }
  }

  private void setMusic(boolean play)
  {
    if (play) {
      loopSound(3);
    } else {
      stopSound(3);
    }
  }

  /**
   * Fires the waiting gem once more than m_ticks frames have passed since the last fire, and
   * shakes it during the final 20 frames as a warning. Example: with m_ticks 70, the gem shakes
   * from frame 51 to 70 and fires on frame 71.
   */
  private void checkFireTimeout()
  {
    if (!m_ready || m_landed == 0) {
      return;
    }
    int n = m_nFrameCount - m_landed;
    if (n > m_ticks) {
      fireGem();
    } else if (n > m_ticks - 20) {
      GemSprite s = gemAt(0);
      s.shake(true);
    }
  }

  /**
   * Triggered by a landed special gem. It clears every settled, non-virgin gem in the grid whose
   * piece matches the cell directly below the special, and scores n*15*(6+level). Example: four
   * matches at level 1 give 4*15*7 = 420.
   */
  private void clearSameColor(GemSprite g, int row, int col)
  {
    if (g != null) {
      g.clear();
    }
    // A special on the bottom row has nothing beneath it, so only the special itself clears.
    if (row + 1 >= GRIDHEIGHT)
      return;

    GemSprite b = (GemSprite)m_sprites[cellIndex(row + 1, col)];
    int piece = b.getPiece();
    int n = 0;
    // Setting m_combo stops countdownChains from raising the combo level for clears that follow in
    // the same settle.
    m_comboLevel = 1;
    m_combo = true;
    for (int r = 0; r < GRIDHEIGHT; r++) {
      for (int c = 0; c < GRIDWIDTH; c++) {
        b = (GemSprite)m_sprites[cellIndex(r, c)];
        if (b.visible() && !b.getVirgin() && !b.clearing() && b.getPiece() == piece) {
          n++;
          b.clear();
        }
      }
    }
    playSound(4);
    int pts = n * 15 * (6 + m_level);
    
    m_score += pts;
    
    m_pointsDisplay = pts;
  }

  /**
   * Returns to the title screen and re-enables the start button and, if present, the optional
   * button.
   */
  private void showTitle()
  {
    m_stateTimer = 0;
    m_state = START;
    m_sprites[92].show(false);
    m_sprites[90].show(true);
    ((ButtonSprite)m_sprites[93]).enable(true);
    if (m_sprites[94] != null) {
      ((ButtonSprite)m_sprites[94]).enable(true);
    }
    setMusic(false);
  }

  /**
   * Hands the final score to the user object; nextFrame returns to the title after 100 frames in
   * SCORE.
   */
  private void gameOver()
  {
    m_stateTimer = 0;
    m_state = SCORE;
    m_sprites[5].show(false);  // Hide the pause button
    m_sprites[92].show(true);  // Show the end sign
    m_sprites[88].show(false);
    setMusic(false);
    m_user.cashOut(m_score);
  }

  /**
   * Resets the grid and queue for m_level, sets its speed, timeout and gem count, and prefills
   * columns from the bottom. cols[i] is the stack height of column i, and count is how many bottom
   * rows the fill loop scans.
   */
  private void startLevel()
  {
    m_user.runCommand("LEVEL " + m_level);
    // Show the "finger"
    m_sprites[3].show(true);

    int i;
    // Hides all 66 grid cells, slots 10 to 75.
    for (i = 10; i <= 75; i++) {
      m_sprites[i].show(false);
    }
    m_sprites[91].show(false);
    for (i = 0; i <= 4; i++) {
      GemSprite g = gemAt(i);
      g.show(true);
      placeInQueue(g, i, 0);
      g.setPiece(randomPiece());
    }

    int count = 0;
    int cols[] = new int[GRIDWIDTH];
    for (i = 0; i < GRIDWIDTH; cols[i++] = 0);

    switch (m_level) {
      case 1:
        m_fallSpeed = 4;
        m_ticks = 70;
        m_inc = 5;
        m_remaining = 100;
        count = 6;
        cols[0] = count;
        cols[5] = count;
        break;

      case 2:
        m_fallSpeed = 5;
        m_ticks = 60;
        m_remaining = 200;
        m_inc = 10;
        count = 5;
        cols[0] = count;
        for (i = 1; i < GRIDWIDTH - 1; cols[i++] = 2);
        cols[GRIDWIDTH - 1] = count;
        break;

      case 3:
        m_fallSpeed = 6;
        m_ticks = 55;
        m_remaining = 220;
        m_inc = 12;
        count = 3;
        for (i = 0; i < GRIDWIDTH; cols[i++] = GRIDWIDTH - 3);
        break;

      case 4:
        m_fallSpeed = 6;
        m_ticks = 50;
        m_remaining = 220;
        m_inc = 13;
        count = 8;
        for (i = 0; i < GRIDWIDTH; cols[i++] = GRIDWIDTH - 2);
        cols[2] = cols[3] = GRIDHEIGHT - 3;
        break;

      case 5:
        m_fallSpeed = 6;
        m_ticks = 47;
        m_remaining = 220;
        m_inc = 13;
        count = 6;
        cols[2] = cols[3] = GRIDHEIGHT - 5;
        cols[1] = cols[4] = 3;
        cols[0] = cols[5] = 1; 
        break;

      case 6:
        m_fallSpeed = 6;
        m_ticks = 45;
        m_remaining = 250;
        m_inc = 12;
        count = 8;
        cols[2] = cols[3] = 2;
        cols[1] = cols[4] = 5;
        cols[0] = cols[5] = count;
        break;

      case 7:
        m_fallSpeed = 7;
        m_ticks = 42;
        m_remaining = 250;
        m_inc = 11;
        count = 4;
        for (i = 0; i < GRIDWIDTH; cols[i++] = GRIDWIDTH - 2);
        break;

      case 8:
        m_fallSpeed = 7;
        m_ticks = 40;
        m_remaining = 250;
        m_inc = 11;
        count = GRIDWIDTH;
        for (i = 0; i < GRIDWIDTH; cols[i++] = GRIDWIDTH);
        break;

      default:
        // Levels 9 and up: remaining is 250+5*(level-7), so level 9 gets 260 gems and m_inc 13,
        // and stacks of random height.
        int n = m_level - 7;
        m_fallSpeed = 8;
        m_ticks = 37;
        m_remaining = 250 + 5 * n;
        m_inc = m_remaining / 20;  // 5% of total
        count = GRIDHEIGHT - 5;
        for (i = 0; i < GRIDWIDTH; cols[i++] = m_random.getInt(GRIDWIDTH));
        break;
    }

    // A cell in row r is filled when the column's height reaches it. Example: at level 1, rows 5
    // to 10 are scanned and only columns 0 and 5 have height 6, so each of them gets six gems.
    for (int r = GRIDHEIGHT - count; r < GRIDHEIGHT; r++) {
      for (i = 0; i < GRIDWIDTH; i++) {
        if (cols[i] >= GRIDHEIGHT - r) {
          int pos = cellIndex(r, i);
          GemSprite g = (GemSprite)m_sprites[pos];
          g.show(true);
          placeGem(g, r, i, 0);
          int p = 0;
          do {
            p = randomPiece();
            g.setPiece(p);
          } while (p == GemSprite.SPECIAL || countSameColor(p, r, i) >= 3);
        }
      }
    }
    m_comboLevel = 0;
    m_combo = false;
    m_pointsDisplay = 0;
    m_landed = 0;
    m_chaining = false;
    m_ready = false;
    m_state = PLAY;
    m_sprites[5].show(true); // pause Button
    ((NumberSprite)m_sprites[88]).setNumber(m_remaining); // Num left
    m_sprites[88].show(true);
    ((NumberSprite)m_sprites[2]).setNumber(m_level);
    // Launches the front gem toward the finger.
    slideQueue();
    requestFocus();
    setMusic(m_musicOn);
  }

  /**
   * Clears the connected group of piece p around a cell and returns its size. Calling clear before
   * recursing marks the cell as clearing, so neighbours never count it twice.
   */
  private int floodClear(int p, int row, int col)
  {
    int n = 0;
    int pos = cellIndex(row, col);
    GemSprite g = (GemSprite)m_sprites[pos];

    if (!g.visible() || g.clearing()) {
      return 0;
    }
    if (g.getPiece() != p) {
      return 0;
    }
    // A virgin gem that is still falling is not part of a group yet.
    if (g.getY() < m_gridY + m_gemSize * row) {
      if (g.getVirgin()) {
        return 0;
      }
    }
    // A group that contains the freshly fired gem starts a new combo, so countdownChains raises
    // the level from 0 to 1 for it.
    if (g.getVirgin()) {
      m_pointsDisplay = 0;
      m_comboLevel = 0;
      m_combo = false;
    }
    n = 1;
    g.clear();
    if (row > 0) {
      n += floodClear(p, row - 1, col);
    }
    if (col > 0) {
      n += floodClear(p, row, col - 1);
    }
    if (row < GRIDHEIGHT - 1) {
      n += floodClear(p, row + 1, col);
    }
    if (col < GRIDWIDTH - 1) {
      n += floodClear(p, row, col + 1);
    }
    return n;
  }

  private void nextLevel()
  {
    m_level++;
    startLevel();
  }

  /**
   * Maps a grid cell to its sprite slot; row 2, column 3 gives 10+12+3 = 25.
   */
  private int cellIndex(int row, int col)
  {
    return (10 + row * GRIDWIDTH + col);
  }

  /**
   * Once the front gem has been fired and gem 1 has slid into the top slot, it counts the gem
   * used, tightens the timeout, and shifts pieces down the queue. Each queue sprite snaps back to
   * its own slot with the next sprite's piece, and slot 4 gets a new random piece.
   */
  private void updateQueue()
  {
    GemSprite g = gemAt(0);
    GemSprite b = gemAt(1);
    if (b.getY() == m_startY && !g.visible()) {
      m_remaining--;
      // Speed-up example: at level 1 the 95th remaining count is divisible by 5, so m_ticks goes
      // from 70 to 69 and m_fallSpeed becomes 40/69+4 = 4.
      if (m_remaining % m_inc == 0 && m_ticks > 20) {
        m_ticks--;
        m_fallSpeed = 40 / m_ticks + 4;
      }

      for (int i = 0; i < 4; i++) {
        g = gemAt(i);
        // Slots at or beyond m_remaining are hidden, so the queue empties as the level runs out.
        g.show(m_remaining > i);
        g.setPiece(gemAt(i + 1).getPiece());
        placeInQueue(g, i, 0);
      }
      g = gemAt(4);
      g.show(m_remaining > 4);
      g.setPiece(randomPiece());
      placeInQueue(g, 4, 0);
      ((NumberSprite)m_sprites[88]).setNumber(m_remaining);
    }
    if (!m_ready) {
      slideQueue();
    }
  }

  /**
   * Queue gems occupy slots 82 to 86; index 0 is the front gem.
   */
  private GemSprite gemAt(int i)
  {
    return (GemSprite)m_sprites[82 + i];
  }

  /**
   * The play-area test spans from one gem left of the queue to eight gems right of the grid's left
   * edge, and from one gem above the queue to the bottom of the grid.
   */
  private boolean handleClick(Event evt)
  {
    if (m_state == START) {
      if (m_sprites[93].hittest(evt.x, evt.y)) {
        m_sprites[90].show(false);
        ((ButtonSprite)m_sprites[93]).enable(false);
        if (m_sprites[94] != null) {
          ((ButtonSprite)m_sprites[94]).enable(false);
        }
        m_score = 0;
        m_level = 1;
        m_scoreStep = 0;
        m_landed = 0;
        showScore();
        startLevel();
      } else if (m_sprites[94] != null && m_sprites[94].hittest(evt.x, evt.y)) {
        waitCursor();
        postEvent(new Event(this, Event.ACTION_EVENT, m_strStrings[0]));
        normalCursor();
      }
    } else if (m_state == PLAY) {
      if (m_sprites[5].hittest(evt.x, evt.y)) {
        togglePause();
      } else {
        if (evt.x > m_startX - m_gemSize && evt.x < m_gridX + 8 * m_gemSize && evt.y > m_startY - m_gemSize && evt.y < m_gridY + GRIDHEIGHT * m_gemSize) {
          if (m_ready) {
            // Aligning to the click first makes the gem drop into the clicked column, not where
            // the finger last was.
            trackMouse(evt);
            fireGem();
          } else {
            launchGem();
          }
        }
      }
    } else if (m_state == PAUSE) {
      if (m_sprites[5].hittest(evt.x, evt.y)) {
        togglePause();
      }
    }
    return true;
  }

  /**
   * 'm' and 's' work in any state after initialisation. Any other key resumes a paused game, and
   * 'p' pauses during play.
   */
  public boolean keyDown(Event e, int key)
  {
    if (!m_bInitDone)
      return false;

    boolean processed = false;
    switch (key) {
      case 'm':
      case 'M':
        m_musicOn = !m_musicOn;
        setMusic(m_musicOn && m_state == PLAY);
        processed = true;
        break;
      case 's':
      case 'S':
        enableSound(!m_bSoundEnabled);
        // Turning sound back on during play restarts the music loop if music is wanted.
        if (m_musicOn && m_bSoundEnabled && m_state == PLAY) {
          setMusic(true);
        }
        processed = true;
        break;
    }
    if (processed)
      return true;

    if (m_state == PLAY) {
      switch (key) {
        case 'p':
        case 'P':
          togglePause();
          return true;
      }
    } else if (m_state == PAUSE) {
      togglePause();
      return true;
    }
    return false;
  }

  /**
   * With ticks 0 the gem jumps to the cell at once; otherwise it moves there over that many ticks.
   * Row -1 puts it one gem above the grid.
   */
  private void placeGem(AnimateSprite g, int row, int col, int ticks)
  {
    if (ticks == 0) {
      g.setPosition(m_gridX + col * m_gemSize, m_gridY + row * m_gemSize);
    } else {
      g.setDestination(m_gridX + col * m_gemSize, m_gridY + row * m_gemSize, ticks);
    }
  }

  private void showPoints()
  {
    NumberSprite n = (NumberSprite)m_sprites[4];
    n.setNumber(m_pointsDisplay);
    n.show(true);
    m_pointsDisplayTimer = System.currentTimeMillis();
  }

  /**
   * Picks a piece: first the rare piece 8, then the special, then an ordinary piece. Example at
   * level 1: piece 8 is 1 in (37/2) = 18, and special is 1 in 100; from level 7 special is 1 in
   * 40, and from level 14 piece 8 is 1 in 12.
   */
  private int randomPiece()
  {
    int chance = (38 - m_level) / 2;
    if (chance < 12) {
      chance = 12;
    }
    if (m_random.getInt(chance) == 0) {
      return 8;
    }
    chance = 110 - m_level * 10;
    if (chance < 40) {
      chance = 40;
    }
    if (m_random.getInt(chance) == 0) {
      return GemSprite.SPECIAL;
    }
    // Two extra ordinary pieces appear after level 2. A drawn 8 becomes 9, keeping 8 for the rare
    // draw above.
    chance = m_random.getInt(m_level > 2 ? NUMGEMS + 2 : NUMGEMS);
    if (chance == 8) {
      chance++;
    }
    return chance;
  }

  /**
   * A gem needs to fall if it is above its row's pixel or the cell below is empty and not
   * clearing. With g null, the cell's own sprite is used.
   */
  private boolean needsFall(AnimateSprite g, int row, int col)
  {
    if (g == null) {
      g = (AnimateSprite)m_sprites[cellIndex(row, col)];
    }
    if (g.getY() < m_gridY + m_gemSize * row) {
      return true;
    }
    if (row < GRIDHEIGHT - 1) {
      GemSprite b = (GemSprite)m_sprites[cellIndex(row + 1, col)];
      if (!b.visible() && !b.clearing()) {
        return true;
      }
    }
    return false;
  }
  
  public boolean initGame()
  {
    return true;
  }
  
  public synchronized void nextFrame()
  {
    boolean waiting = false;
        
    // Animates the displayed score toward m_score: the step halves until it would not overshoot,
    // then grows by 1+step/5. Example from 0 toward 100: 1, 3, 6, 10, 15, 22 and so on.
    NumberSprite n = (NumberSprite)m_sprites[1];
    int s = n.getNumber();
    if (m_score > s) {
      // Show counting action
      while (s + m_scoreStep > m_score)
        m_scoreStep /= 2;
      if (m_scoreStep == 0) {
        m_scoreStep = 1;
      }
      s += m_scoreStep;
      m_scoreStep += 1 + m_scoreStep / 5;
      n.setNumber(s);
    } else {
      m_scoreStep = 1;
    }
    if (m_sprites[4].visible()) {
      if (System.currentTimeMillis() - m_pointsDisplayTimer > 3000) {
        m_sprites[4].show(false);
      }
    }
    if (m_state == PLAY) {
      checkArrival();
      updateQueue();
      countdownChains();
      checkFireTimeout();
    } else if (m_state == PAUSE) {
      // Moving m_landed along with the frames keeps the elapsed time that checkFireTimeout
      // measures from growing while paused, as long as the frame count advances each frame.
      if (m_landed != 0)
        m_landed++;
      checkArrival(); // Keep trying until it arrives
    } else if (m_state == DELAY) {
      m_stateTimer++;
      if (m_stateTimer == 50) {
        // Add level bonus points
        m_score += 1000 * m_level;
      }
      if (m_stateTimer >= 120) {
        nextLevel();
      }
    } else if (m_state == SCORE) {
      m_stateTimer++;
      if (m_stateTimer >= 100) {
        showTitle();
      }
    }

    // Wakes threads waiting on this canvas once no AnimateSprite is still animating.
    if (m_bWaiting) {
      for (int i = 0; i < m_sprites.length; i++) {
        if (m_sprites[i] != null && m_sprites[i] instanceof AnimateSprite) {
          if (((AnimateSprite)m_sprites[i]).Animating()) {
            waiting = true;
          }
        }
      }
      if (!waiting && m_bWaiting) {
        m_bWaiting = false;
        notifyAll();
      }
    }
    super.nextFrame();
  }

  private void idle()
  {
  }

  /**
   * Only acts when the front gem is still at the queue position. It launches that gem slowly
   * toward the finger and slides gems 1 to 4 up one slot over 6 ticks.
   */
  private synchronized void slideQueue()
  {
    int i;
    
    if (m_remaining == 0) {
      return;
    }
    
    GemSprite g = gemAt(0);
    if (g.getX() == m_startX) {
      g.launch(10);
      for (i = 1; i <= 4; i++) {
        g = gemAt(i);
        placeInQueue(g, i - 1, 6);
      }
    }
  }

  /**
   * Drops the front gem into the finger's column by choosing its centre column, showing the target
   * cell's sprite one gem above the grid, and marking it virgin so countdownChains can spot its
   * landing. A full column ends the game unless the gem is special.
   */
  private synchronized void fireGem()
  {
    if (!m_ready)
      return;
      
    GemSprite g = gemAt(0);
    // Example: gemSize 20, gridX 40, gem x 80 gives (80+10-40)/20 = 2.
    int col = (g.getX() + m_gemSize / 2 - m_gridX) / m_gemSize;
    int row = findRow(col);
    g.shake(false);
    int piece = g.getPiece();
    if (row == -1) {
      if (piece != GemSprite.SPECIAL) {
        placeGem(g, -1, col, 0);
        gameOver();
      } else {
        // A special fired onto a full column still clears the colour of the gem in row 0.
        clearSameColor(null, -1, col);
        g.show(false);
      }
    } else {
      int pos = cellIndex(row, col);
      GemSprite c = (GemSprite)m_sprites[pos];
      c.setVirgin(true);
      c.setPiece(piece);
      placeGem(c, -1, col, 0);
      c.show(true);
      g.show(false);
      m_score++;
    }
    playSound(0);
    // Restarts the auto-fire timer, and clearing m_ready lets updateQueue bring up the next gem.
    m_landed = m_nFrameCount;
    m_ready = false;
  }

  private void placeInQueue(AnimateSprite a, int row, int ticks)
  {
    if (ticks == 0) {
      a.setPosition(m_startX, m_startY + row * m_gemSize);
    } else {
      a.setDestination(m_startX, m_startY + row * m_gemSize, ticks);
    }
  }

  private void showScore()
  {
    ((NumberSprite)m_sprites[1]).setNumber(m_score);
  }

  /**
   * Marks the travelling front gem ready when its next step would carry its centre past the
   * finger's column, and snaps it exactly under the finger.
   */
  private void checkArrival()
  {
    GemSprite g = gemAt(0);
    if (g.getX() != m_startX && g.visible()) {
      if (m_ready == false) {
        Sprite s = (Sprite)m_sprites[3];
        if (g.getX() + g.launchSpeed() + m_gemSize / 2 >= s.getX() - m_xOffset) {
          g.setPosition(s.getX() - m_xOffset, g.getY());
          m_ready = true;
        }
      }
    }
  }

  /**
   * Counts the connected group of a piece, including this cell. The cell is hidden during the
   * recursion so neighbours skip it, then shown again, which leaves the grid unchanged.
   */
  private int countSameColor(int piece, int row, int col)
  {
    int count = 0;
    GemSprite g = (GemSprite)m_sprites[cellIndex(row, col)];
    
    if (!g.visible() || g.clearing()) {
      return 0;
    }
    if (g.getPiece() != piece) {
      return 0;
    }

    count++;
    g.show(false);
    if (row > 0)
      count += countSameColor(piece, row - 1, col);
    if (col > 0)
      count += countSameColor(piece, row, col - 1);
    if (row < GRIDHEIGHT - 1)
      count += countSameColor(piece, row + 1, col);
    if (col < GRIDWIDTH - 1)
      count += countSameColor(piece, row, col + 1);
    g.show(true);
    return count;
  }

  /**
   * Reads m_nDataFile and img with running cursors f and i, so the order of sprite creation must
   * match the layout of the data file.
   */
  public void setImages(Image img[], Object clips[])
  {
    m_clips = clips;
    Rectangle r = bounds();
    setImageSize(r.width,r.height);
    int i = 0;
    int f = 0;
    // POSITIONING INFORMATION
    m_gemSize = m_nDataFile[f++];

    // Create all of the sprites
    Sprite s;
  
    // Initialize the background image sprite which just
    // paints the entire screen.
    s = new Sprite();
    s.setImage(img[i++]);
    m_sprites[0] = s;

    // The remainder of the sprites are positioned from data
    // found in the data file.

    NumberSprite n = new NumberSprite(false, false);
    n.setImage(img[i++]);
    n.setPosition(m_nDataFile[f], m_nDataFile[f + 1]);
    f += 2;
    n.setAlignment(m_nDataFile[f++]);
    n.setNumber(0);
    n.show(true);
    m_sprites[1] = n;

    n = (NumberSprite)n.copy();
    m_sprites[2] = n;
    n.setPosition(m_nDataFile[f], m_nDataFile[f + 1]);
    f += 2;
    n.setAlignment(m_nDataFile[f++]);
    n.setNumber(1);
    n.show(true);

    n = (NumberSprite)n.copy(); // For "points popup"
    m_sprites[4] = n;
    n.setPosition(m_nDataFile[f], m_nDataFile[f + 1]);
    f += 2;
    n.setAlignment(m_nDataFile[f++]);
    n.show(false);

    n = (NumberSprite)n.copy();
    m_sprites[88] = n;
    n.setPosition(m_nDataFile[f], m_nDataFile[f + 1]);
    f += 2;
    n.setAlignment(m_nDataFile[f++]);
    n.show(false);

    // More positioning information
    m_startX = m_nDataFile[f++];
    m_startY = m_nDataFile[f++];
    m_gridX = m_nDataFile[f++];
    m_gridY = m_nDataFile[f++];

    GemSprite g = new GemSprite(img[i++], 1, 19);
    int p;
    for (p = 0; p < GRIDHEIGHT; p++) {
      for (int j = 0; j < GRIDWIDTH; j++) {
        int pos = cellIndex(p, j);
        // Every grid cell and queue gem is a copy of one gem template.
        m_sprites[pos] = g.copy();
        ((GemSprite)m_sprites[pos]).setPiece(randomPiece());
        placeGem((GemSprite)m_sprites[pos], p, j, 0);
      }
    }

    for (p = 82; p <= 86; p++) {
      m_sprites[p] = g.copy();
      ((GemSprite)m_sprites[p]).setPiece(randomPiece());
      // Queue gems glide into their slots over one tick.
      placeInQueue((GemSprite)m_sprites[p], p - 82, 1);
    }

    m_xOffset = m_nDataFile[f++];
    m_yOffset = m_nDataFile[f++];
    s = new Sprite();
    s.setImage(img[i++]);
    s.show(false);
    s.setPosition(m_gridX + m_xOffset, m_startY + m_yOffset);
    m_sprites[3] = s;
    
    // Initialize all other descriptive sprites
    s = new Sprite();
    s.setImage(img[i++]);
    s.setPosition(m_nDataFile[f], m_nDataFile[f + 1]);
    f += 2;
    m_sprites[87] = s;

    s = new Sprite();
    s.setImage(img[i++]);
    s.setPosition(m_nDataFile[f], m_nDataFile[f + 1]);
    f += 2;
    m_sprites[90] = s; // Title card

    s = new Sprite();
    s.setImage(img[i++]);
    s.setPosition(m_nDataFile[f], m_nDataFile[f + 1]);
    s.show(false); // invisible until level is cleared
    f += 2;
    m_sprites[91] = s;

    s = new Sprite();
    s.setImage(img[i++]);
    s.setPosition(m_nDataFile[f], m_nDataFile[f + 1]);
    s.show(false); // invisible until game is over
    f += 2;
    m_sprites[92] = s;

    s = new Sprite();
    s.setImage(img[i++]);
    s.setPosition(m_nDataFile[f], m_nDataFile[f + 1]);
    s.show(false); // invisible until paused
    f += 2;
    m_sprites[89] = s;

    AnimateSprite a = new AnimateSprite(img[i++], 1, 2, null);
    a.setFrame(0);
    a.setPosition(m_nDataFile[f], m_nDataFile[f + 1]);
    a.show(false); // invisible until gaming starts
    m_sprites[5] = a;
    f += 2;

    // START BUTTON
    ButtonSprite b = new ButtonSprite(img[i++], m_nDataFile[f], m_nDataFile[f + 1],
      m_nDataFile[f + 2], m_nDataFile[f + 3], m_nDataFile[f + 4]);
    m_sprites[93] = b;
    b.setPosition(m_nDataFile[f + 5], m_nDataFile[f + 6]);
    b.enable(true);
    f += 7;
    // OPTIONAL SECOND BUTTON
    if (m_strStrings.length > 0) {
      b = new ButtonSprite(img[i++], m_nDataFile[f], m_nDataFile[f + 1], m_nDataFile[f + 2], m_nDataFile[f + 3],
        m_nDataFile[f + 4]);
      m_sprites[94] = b;
      b.setPosition(m_nDataFile[f + 5], m_nDataFile[f + 6]);
      b.enable(true);
      f += 7;
    }
    m_state = START;
    super.setImages(img, clips);
  }

  /**
   * Runs once per frame during play. The first pass finds settled gems with two or more settled
   * matching neighbours and flood-clears and scores their group. The second pass moves falling
   * gems one step and settles newly landed ones. If nothing is moving and no gems remain, the
   * level is cleared.
   */
  private void countdownChains()
  {
    GemSprite g;
    boolean waiting = false;
    boolean moved = false;
    int row, col;
    
    for (row = 0; row < GRIDHEIGHT; row++) {
      for (col = 0; col < GRIDWIDTH; col++) {
        g = (GemSprite)m_sprites[cellIndex(row, col)];
        if (g.visible() && !g.clearing()) {
          if (!needsFall(g, row, col)) {
            // See if there are two other gems adjacent
            int p, n;
            n = 0;
            p = g.getPiece();
            if (col < GRIDWIDTH - 1) {
              GemSprite nn = (GemSprite)m_sprites[cellIndex(row, col + 1)];
              if (nn.visible() && !nn.clearing() && nn.getPiece() == p) {
                if (!needsFall(nn, row, col + 1)) {
                  n++;
                }
              }
            }
            if (col > 0) {
              GemSprite nn = (GemSprite)m_sprites[cellIndex(row, col - 1)];
              if (nn.visible() && !nn.clearing() && nn.getPiece() == p) {
                if (!needsFall(nn, row, col - 1)) {
                  n++;
                }
              }
            }
            if (row < GRIDHEIGHT - 1) {
              GemSprite nn = (GemSprite)m_sprites[cellIndex(row + 1, col)];
              if (nn.visible() && !nn.clearing() && nn.getPiece() == p) {
                if (!needsFall(nn, row + 1, col)) {
                  n++;
                }
              }
            }
            if (row > 0) {
              GemSprite nn = (GemSprite)m_sprites[cellIndex(row - 1, col)];
              if (nn.visible() && !nn.clearing() && nn.getPiece() == p) {
                if (!needsFall(nn, row - 1, col)) {
                  n++;
                }
              }
            }
            if (n >= 2) {
              moved = true;
              waiting = true;
              // cap grows with group size, so large groups cannot multiply past 1,000,000 per gem.
              long points = 10 * (6 + m_level);
              int addons = 6;
              long orig = points;
              int size = floodClear(p, row, col);
              long cap = 1000000L * size;
              if (m_level > 2)
                addons = 12;
              // Base 10 * (6 + level), times 5 per gem beyond three, times 10 for piece 8. At
              // level 1 a 4-gem group scores 70 * 5 = 350. Multiplying stops once the cap is reached.
              for (int i = 3; i < size && points < cap; i++) {
                points *= 5;
              }
              if (p == 8)
                points *= 10;
              if (!m_combo) {
                m_comboLevel++;
              }
              // Combo example at level 1: a second-level clear of three gems scores 70*6 = 420;
              // after level 2 the first two steps multiply by 12.
              for (int i = 1; i < m_comboLevel && points < cap; i++) {
                if (i < 3)
                  points *= addons;
                else if (i < 5)
                  points *= 4;
                else
                  points = (points * 3) / 2;
              }
              if (points > cap)
                points = cap;
              // A bonus shows the running total popup; a plain clear only records its points.
              if (points > orig) {
                playSound(2);
                m_pointsDisplay += points;
                showPoints();
              } else {
                playSound(1);
                m_pointsDisplay = (int)points;
              }
              m_score += points;
            }
          }
        }
      }
    }
    for (row = 0; row < GRIDHEIGHT; row++) {
      for (col = 0; col < GRIDWIDTH; col++) {
        g = (GemSprite)m_sprites[cellIndex(row, col)];
        if (g.visible() && !g.clearing()) {
          if (needsFall(g, row, col)) {
            moved = true;
            waiting = true;
            fall(g, row, col);
          } else if (g.getVirgin()) {
            g.setVirgin(false);
            if (g.getPiece() == GemSprite.SPECIAL) {
              clearSameColor(g, row, col);
            }
          }
        }
        if (g.visible() && g.clearing()) {
          moved = true;
          waiting = true;
        }
      }
    }
    // When the grid is still, the special-clear combo lock ends.
    if (!moved && m_combo)
      m_combo = false;
    // The level ends only once the last gem has landed and every group has cleared.
    if (!moved && m_remaining == 0) {
      m_stateTimer = 0;
      m_state = DELAY;
      m_sprites[5].show(false);  // Hide the pause button
      setMusic(false);
      m_sprites[91].show(true);
    }
  }  

  /**
   * Ignores movement until initialisation is done, since trackMouse reads sprite slots.
   */
  public boolean mouseMove(Event e, int x, int y)
  {
    if (!m_bInitDone)
      return false;

    return trackMouse(e);
  }
}

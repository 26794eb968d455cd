/*
 * Controls the player character. Key events set a movement state, and each update moves the hero
 * on a 16-pixel tile grid, plays timed punch and caught animations, and tests distances to
 * enemies, bombs, grab tools and the leak. onKeyPress and onKeyRelease write state, moving and
 * onLadder; update reads them and writes posX, posY, sprite frames and the death sequence. draw
 * maps world coordinates to the screen and render paints the sprites. spawnAt must run before
 * update, draw or a key press, because they all read the level it stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;

public final class Hero {

  public int posX;
  public int posY;
  private PixelSprite heroSprite;
  private PixelSprite fallSprite;
  private PixelSprite starSprite;
  private PixelSprite[] lifeSprites = new PixelSprite[3];

  /**
   * Movement state and index into animStart: 0 walks right, 1 walks left, 2 climbs up, 3 climbs
   * down, 4 and 5 punch facing left and right, 6 and 7 are the caught animation facing left and
   * right.
   */
  private int state;
  private int[] animStart = {0, 2, 4, 4, 6, 8, 10, 12};
  private int[] animLength = {2, 2, 2, 2, 2, 2, 2, 2};
  /**
   * Spawn points are given at half scale and doubled by the constructor; spawnAt subtracts 32
   * because posY is the sprite top and the feet sit at posY + 32.
   */
  private int[] spawnX = {165, 168, 3, 82, 114, 2, 174, 4, 44, 2};
  private int[] spawnY = {80, 120, 104, 40, 104, 152, 152, 104, 40, 152};
  private int[] spawnDirection = {1, 1, 0, 0, 1, 0, 1, 0, 0, 0};
  /**
   * Tile values the hero may walk onto; update tests the tile one pixel below the feet against
   * this list before each 2-pixel step.
   */
  public static int[] groundTiles = {28, 53, 36, 37, 8};

  private Sound loseLifeSound;

  private boolean moving;
  /**
   * Tile row of the feet when a climb started, or -1 when the climb began while already on a
   * ladder, so the first row crossed can end that climb.
   */
  private int floorRow;

  private MapRenderer level;
  private GameCanvas game;

  private int frame = 0;
  private boolean onLadder;
  private int lastDirection;
  private boolean dying;
  private boolean fallStarted;
  private long deathTime;

  private int lives;

  private boolean caught;
  /**
   * Recomputed at the end of each update; it is true on the next update only when every visible
   * grab tool was in reach, and that gates the leak check.
   */
  private boolean canCollect;

  public Hero(GameCanvas game) {
    this.game = game;

     // Each Hero doubles its own arrays once; e.g. spawn 0 becomes (330, 160).
     for (int i  = 0; i < spawnX.length; i++) {
      spawnX[i] <<= 1;
      spawnY[i] <<= 1;
    }
    
    heroSprite = ResourceLoader.getSprite("hero.kspr");
    fallSprite = ResourceLoader.getSprite("hero_fall.kspr");
    starSprite = ResourceLoader.getSprite("hero_fall_star.kspr");

    // Three life icons at x = 2, 26 and 50; each hit hides the icon whose index equals the
    // remaining lives.
    for (int i = 0; i < 3; i++) {
      lifeSprites[i] = ResourceLoader.getSprite("life.kspr");
      lifeSprites[i].setPosition(2 + i * 24, 3);
    }
    loseLifeSound = ResourceLoader.loadSound("/res/lostlife.snd");
  }
  public final void spawnAt(MapRenderer level, int useSpawn) {
    this.level = level;
    caught = false;
    // Starts facing the spawn's direction (0 right, 1 left), clears caught, and hides the fall and
    // star sprites so a respawn after a death shows the normal hero.
    state = spawnDirection[useSpawn];
    posX = spawnX[useSpawn];
    posY = spawnY[useSpawn] - 32;
    heroSprite.visible = true;
    fallSprite.visible = false;
    starSprite.visible = false;
    moving = false;
    onLadder = false;
    heroSprite.frameIndex = animStart[state];
    frame = 0;
  }

  public final void resetLives() {
    lives = 3;
    for (int i = 0; i < 3; i++) {
      lifeSprites[i].visible = true;
    }
  }

  public static boolean contains(int needle, int[] haystack) {
    for (int i = 0; i < haystack.length; i++) {
      if (needle == haystack[i]) {
        return true;
      }
    }
    return false;
  }

  public final void update() {

    // The leak check runs only on a 16-pixel row boundary, off ladders and before a catch; centres
    // closer than 20 pixels (400 is 20 squared) start the caught animation in the current facing.
    if (canCollect) {
      if ((posY & 15) == 0) {
        if (!caught && !onLadder) {
          int cp1x = game.leakX + 16;
          int cp1y = game.leakY + 16;
          int cp2x = posX + 16;
          int cp2y = posY + 16;
          int sq = (cp1x - cp2x)*(cp1x - cp2x) + (cp1y - cp2y)*(cp1y - cp2y);
          if (sq < 400) {
            frame = 0;
            caught = true;
            if (state == 1) {
              state = 6;
            }
            else {
              state = 7;
            }
          }
        }
      }
    }

    if (moving) {
      if (state == 1) {
        // Walking left probes 5 pixels left of centre, 1 pixel below the feet; e.g. posX 40, posY
        // 64 reads column 3, row 6, and the hero steps only if that tile is in groundTiles.
        if (contains(level.currentTiles[((posX - 5 + 16) >> 4) + (((posY + 32) + 1) >> 4) * level.mapWidth], groundTiles)) {
          posX -= 2;
        }
      }
      else if (state == 0) {
        // Walking right probes 4 pixels right of centre, in the same row below the feet.
        if (contains(level.currentTiles[((posX + 4 + 16) >> 4) + (((posY + 32) + 1) >> 4) * level.mapWidth], groundTiles)) {
          posX += 2;
        }
      }
      else if (state == 2) {
        posY -= 2;
        int px = (posX + 16) >> 4;
        int py = (((posY + 32) >> 4) + 1);
        int tile = level.currentTiles[px + (py - 1) * level.mapWidth];
        // Climbing up ends once a new row is reached whose foot tile is not 37, at posY & 15 ==
        // 14; adding 2 back realigns posY to a multiple of 16. From posY 64, floorRow is 6 and the
        // first step still gives row 6, so the climb does not stop at once.
        if (tile != 37 && floorRow != py) {
          if ((posY & 15) == 14) {
            posY += 2;
            moving = false;
            state = lastDirection;
            onLadder = false;
          }
        }
      }
      else if (state == 3) {
        posY += 2;
        int px = (posX + 16) >> 4;
        int py = ((posY + 32) >> 4);
        int tile = level.currentTiles[px + py * level.mapWidth];
        int tile2 = level.currentTiles[px + (py - 1) * level.mapWidth];
        // Climbing down ends on a row boundary when the foot tile is neither 37 nor 18 and differs
        // from floorRow, or when a 37 lies directly under an 18.
        if (tile != 37 && tile != 18 && floorRow != py) {
          if ((posY & 15) == 0) {
            moving = false;
            state = lastDirection;
            onLadder = false;
          }
        }
        if (tile == 37 && tile2 == 18) {
          if ((posY & 15) == 0) {
            moving = false;
            state = lastDirection;
            onLadder = false;
          }
        }
      }

      // Keeps the 32-pixel-wide hero inside the map, whose width in pixels is mapWidth times 16.
      if (posX < 0) {
        posX = 0;
      }
      if (posX > (level.mapWidth << 4) - 32) {
        posX  = (level.mapWidth << 4) - 32;
      }
    }

    // Punch and caught states play animLength frames, one per update, then return to facing left
    // (4, 6) or right (5, 7); a finished caught animation counts a catch and ends the level.
    if (state == 4 || state == 5 || state == 6 || state == 7) {
      heroSprite.frameIndex = animStart[state] + frame;
      if (frame >= animLength[state]) {
        moving = false;
        frame = 0;
        if (state == 4 || state == 6) {
          state = 1;
        }
        else {
          state = 0;
        }
        heroSprite.frameIndex = animStart[state];
        if (caught) {
          game.caughtCount++;
          game.levelDone = true;
        }
      }
      else {
        frame++;
      }
    }
    else {
      if (state == 1) {
        lastDirection = 1;
      }
      if (state == 0) {
        lastDirection = 0;
      }
      // In a climbing state while not yet on a ladder, the sprite frame is left unchanged; frames
      // advance only while moving.
      if ((state == 2 || state == 3) && !onLadder) {

      }
      else {
        heroSprite.frameIndex = animStart[state] + frame % animLength[state];
      }
      if (moving) {
        frame++;
      }
    }

    // The first update after a hit advances the fall frame once. Later updates cycle the star
    // frames by frame & 3, offset by facing. After 2500 ms the game ends with no lives left, or
    // else the level restarts.
    if (dying) {
      if (!fallStarted) {
        fallSprite.frameIndex++;
        fallStarted = true;
      }
      else {
        starSprite.visible = true;
        starSprite.frameIndex = (lastDirection << 2) + (frame & 3);
        if (lastDirection == 1) {
          starSprite.setPosition(heroSprite.x + 6, heroSprite.y + 4);
        }
        else {
          starSprite.setPosition(heroSprite.x - 22, heroSprite.y + 4);
        }
        frame++;
        if (System.currentTimeMillis() - game.startTime - deathTime > 2500) {
          if (lives <= 0) {
            game.showGameOver();
            game.running = false;
          }
          else {
            game.restartLevel(true);
          }
          dying = false;
        }
      }
    }
    else {
      Enemy[] ens = game.enemies;
      for (int i = 0; i < ens.length; i++) {
        boolean gotHit = false;
        // Enemies in state 3 or 4 are skipped, and so are their bombs.
        boolean offTrack = (ens[i].state == 3 || ens[i].state == 4);
        if (!offTrack) {
          // Distance check heroes and enemies
          int cp1x = ens[i].posX + 16;
          int cp1y = ens[i].posY + 16;
          int cp2x = posX + 16;
          int cp2y = posY + 16;
          int sq = (cp1x - cp2x)*(cp1x - cp2x) + (cp1y - cp2y)*(cp1y - cp2y);
          // Under 20 pixels the enemy hits unless a punch is running. Between 20 and 30 pixels, a
          // punch kills an enemy on the side it faces; an enemy on the other side hits the hero.
          // At exactly 20 pixels, or under 20 during a punch, neither branch applies.
          if (sq < 400 && state != 4 && state != 5) {
            // enemy hit me
            gotHit = true;
          }
          else if (sq > 400 && sq < 900) {
            if (state == 4) {
              if (ens[i].posX < posX) {
                ens[i].kill();
              }
              else {
                gotHit = true;
              }
            }
            if (state == 5) {
              if (ens[i].posX > posX) {
                ens[i].kill();
              }
              else {
                gotHit = true;
              }
            }
          }
          
          cp1x = ens[i].bomb.posX + 16;
          cp1y = ens[i].bomb.posY + 16;
          cp2x = posX + 16;
          cp2y = posY + 16;
          Bomb bomb = ens[i].bomb;
          PixelSprite s = bomb.sprite;
          // A bomb can hit only in bomb state 1 with sprite frame 4 or above, within 32 pixels of
          // the hero's centre (1024 is 32 squared).
          boolean bombHittable = (s.frameIndex >= 4 && bomb.state == 1);
          if (bombHittable &&
              ((cp1x - cp2x)*(cp1x - cp2x) + (cp1y - cp2y)*(cp1y - cp2y)) < 1024) {
            // hit by bomb
            gotHit = true;
          }
        }
        // A hit swaps the hero for the fall sprite, shifted 16 pixels left when facing right,
        // records the hit time and removes a life; break limits each update to one hit.
        if (gotHit) {
          fallSprite.visible = true;
          if (lastDirection == 1) {
            fallSprite.setPosition(heroSprite.x, heroSprite.y + 3);
          }
          else {
            fallSprite.setPosition(heroSprite.x - 16, heroSprite.y + 3);
          }
          fallSprite.frameIndex = lastDirection << 1;
          heroSprite.visible = false;
          moving = false;
          dying = true;
          fallStarted = false;
          deathTime = System.currentTimeMillis() - game.startTime;
          lives--;
          // Sound errors are ignored so a failed play cannot stop the update.
          try {
            if (OilRigDeluxe.soundOn) loseLifeSound.play(1);
          } catch (Exception e) {
          }
          // With 3 lives, the first hit leaves 2 and hides icon 2, the rightmost one; reaching 0
          // hides icon 0.
          if (lives <= 0) {
            lifeSprites[0].visible = false;
          }
          else {
            lifeSprites[lives].visible = false;
          }
          break;
        }
      }
    }

    canCollect = true;
    // grab tool collection stuff
    GrabTool[] gts = game.grabTools;
    // Visible grab tools within 26 pixels (676 is 26 squared) are picked up and their value is
    // added to pendingPoints; any visible tool out of reach clears canCollect.
    for (int i = 0; i < gts.length; i++) {
      PixelSprite s = gts[i].sprite;
      if (s.visible) {
        int cp1x = gts[i].posX + 16;
        int cp1y = gts[i].posY + 16;
        int cp2x = posX + 16;
        int cp2y = posY + 16;
        int sq = (cp1x - cp2x)*(cp1x - cp2x) + (cp1y - cp2y)*(cp1y - cp2y);
        if (sq < 676) {
          game.collect(game.pendingPoints + gts[i].pickUp());
        }
        else {
          canCollect = false;
        }
      }
    }
  }

  public final void draw() {
    // Subtracts the level scroll to get screen coordinates, drawn one pixel lower.
    heroSprite.setPosition(posX - level.scrollX, posY - level.scrollY + 1);
  }

  public final int getPosX() {
    return posX;
  }

  public final int getPosY() {
    return posY;
  }

  /**
   * Any direction key release stops movement, except while dying or caught; synchronized with
   * onKeyPress.
   */
  public final synchronized void onKeyRelease(int keyCode) {
    if (!dying && !caught) {
      if (OilRigDeluxe.containsKey(keyCode, OilRigDeluxe.rightKeys)) {
        moving = false;
      }
      else if (OilRigDeluxe.containsKey(keyCode, OilRigDeluxe.leftKeys)) {
        moving = false;
      }
      else if (OilRigDeluxe.containsKey(keyCode, OilRigDeluxe.downKeys)) {
        moving = false;
      }
      else if (OilRigDeluxe.containsKey(keyCode, OilRigDeluxe.upKeys)) {
        moving = false;
      }
    }
  }

  public final synchronized void onKeyPress(int keyCode) {
    if (!dying && !caught) {
      // Fire or the left soft key starts a punch only from a walking state; frame resets so the
      // animation begins at animStart.
      if (OilRigDeluxe.containsKey(keyCode, OilRigDeluxe.fireKeys) || OilRigDeluxe.containsKey(keyCode, OilRigDeluxe.leftSoftKeys)) {
        if (state == 0) {
          // Trying to start a punch
          frame = 0;
          state = 5;
        }
        else if (state == 1) {
          state = 4;
          frame = 0;
        }
      }
      else if (OilRigDeluxe.containsKey(keyCode, OilRigDeluxe.rightKeys)) {
        if (onLadder) {

          // Moving up/down on ladder, ignore walk-commands
        }
        else {
          state = 0;
          moving = true;
        }
      }
      else if (OilRigDeluxe.containsKey(keyCode, OilRigDeluxe.leftKeys)) {
        if (onLadder) {

          // Moving up/down on ladder, ignore walk-commands
        }
        else {
          state = 1;
          moving = true;
        }
      }
      else if (OilRigDeluxe.containsKey(keyCode, OilRigDeluxe.downKeys)) {
        // floorRow is capped at 18 so the row read below the feet is at most 19. Descent starts on
        // tile 37 below the feet, or continues when already on a ladder.
        floorRow = (posY + 32) >> 4;
        if (floorRow >= 19) floorRow = 18;
        if (level.currentTiles[((posX + 16) >> 4) + (floorRow + 1) * level.mapWidth] == 37 || onLadder) {
          if (onLadder) floorRow = -1;
          onLadder = true;
          state = 3;
          moving = true;
          return;
        }
      }
      else if (OilRigDeluxe.containsKey(keyCode, OilRigDeluxe.upKeys)) {
        floorRow = (posY + 32) >> 4;
        // Row floorRow - 2 is the upper of the two rows the 32-pixel-tall hero covers.
        if (level.currentTiles[((posX + 16) >> 4) + (floorRow - 2) * level.mapWidth] == 37 || onLadder) {
          if (onLadder) floorRow = -1;
          onLadder = true;
          state = 2;
          moving = true;
          return;
        }
      }
    }
  }

  public final boolean isFalling() {
    return fallSprite.visible;
  }

  /**
   * Life icons are drawn last so they sit above the hero.
   */
  public final void render(DirectGraphics gc) {
    fallSprite.draw(gc);
    starSprite.draw(gc);
    heroSprite.draw(gc);
    for (int i = 0; i < 3; i++) {
      lifeSprites[i].draw(gc);
    }
  }


}

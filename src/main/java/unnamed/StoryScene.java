/*
 * Drives the game as a scene controller: it owns the six screens, runs a queued script of
 * string-array commands, passes input and painting to the active screen, and saves and loads the
 * game in a record store. Commands reach commandQueue through queueCommands, which is called by
 * scripts, map triggers, level-up rewards and SMS handling. update calls runScript only when
 * activeLocks is zero and idleFrames has run out. runScript turns each command word into a number
 * through commandCodes and runs commands until one of them must wait for a later frame. Any step
 * that waits raises activeLocks or busyCount, and the message box, effects, scene loading and
 * billing lower them again. start must run first, because it builds the screens vector, whose
 * indexes are the state numbers used by setState, and it queues the first command.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class StoryScene extends BaseScreen {

  /**
   * Full-screen text pager opened in update when Draw.smsPending is set. While it is non-null,
   * keys only scroll or close it, and paint draws only the pager and its label.
   */
  private TextPager dialog;
  /**
   * Filled once by start from a bundled text resource, with line breaks removed. It stays null and
   * is read again on a later start if the resource cannot be read.
   */
  private String tipText = null;
  /**
   * Text laid out by command 88 and painted over everything only in state 4 when no pager dialog
   * is open; setting it to null hides it.
   */
  private TextLayout textBox;
  /**
   * Source text of the last textBox, kept so that command 88 mode 2 can rebuild the layout without
   * new arguments.
   */
  private String smsText;
  public String payLeftLabel;
  public String payRightLabel;
  private String channelId;
  /**
   * True while the billing screen is up. keyPressed sends keys to billing, update only polls
   * billing for a result, and paint draws billing on top.
   */
  public boolean waitingInput = false;
  /**
   * When true, a billing result of 2 marks smsStatus[billingIndex] as 1 and stores it; set from
   * the fourth argument of smsCommand.
   */
  private boolean purchased = false;
  private int billingIndex = -1;
  private PaySmsScreen billing;
  /**
   * Nonzero while frames are being skipped: paint counts it up and resets it to 0 at pauseLength,
   * and all input is ignored in the meantime. With length 4 the counter goes 1→2→3→4→0, so three
   * paints are skipped.
   */
  private int pauseTicks = 0;
  private int pauseLength = 4;
  /**
   * Frame counter for the loading panel animation, wrapped to 0 after 127 by paintOverlay.
   */
  private int blinkPhase = 0;
  /**
   * Value from command 82, kept across save and load.
   */
  int pendingValue = -1;
  /**
   * The three flags are set only by command 81 (indexes 0 to 2) and are saved and loaded as
   * booleans.
   */
  boolean skipFlag0 = false;
  boolean skipFlag1 = false;
  boolean skipFlag2 = false;
  /**
   * Three levels indexed by the flag number of command 81; saved as bytes, so values must fit in
   * -128..127.
   */
  int[] slotLevels = {2, 2, 2};
  /**
   * Fade-in picture stage: 1 loads the image in update, 2 shows it, 3 freezes update until any
   * key, and keyPressed then clears it and releases one lock.
   */
  private int fadeStage = 0;
  private Image fadeImage = null;
  /**
   * Level ceilings; tryLevelUp stops at levelLimits[levelIndex]. Initialization makes it one entry
   * holding Draw.levelCap, command 83 replaces the list and command 84 picks the index.
   */
  public int[] levelLimits = null;
  public int levelIndex = 0;
  /**
   * Six script counters set by command 80 and saved as shorts, so values outside the short range
   * come back changed after loading.
   */
  public int[] counters = {-1, -1, -1, -1, -1, -1};
  /**
   * Number parsed from a "mem[n]" argument by command 77 and written into the save.
   */
  private int saveSlot = 99;
  public static Vector sceneList = null;
  /**
   * Set by restart before the resource loader thread starts.
   */
  public static boolean restartRequested = false;
  /**
   * True only inside setState; update, paint and input skip the current screen while it is set.
   */
  private boolean switching = false;
  private BaseScreen keyScene = null;  //收到按下的界面：放开只交给它
  /**
   * While true, "scene" commands get no transition effect in queueCommands. loadScene clears it at
   * its end, and loadGame sets it again before reloading.
   */
  private boolean noSceneShown = true;
  /**
   * Forty slots holding one pair per slot n: bounds at index 2n and a sequence at 2n+1, written by
   * command 73 and cleared by loadScene.
   */
  private Object[] sceneData;
  /**
   * Recomputed each update as activeLocks > 0; showMessage also sets it at once so the same frame
   * counts as busy.
   */
  public boolean busy;
  /**
   * Set by command 48. The next runScript call does nothing else: it waits for the message box to
   * be disabled or hidden, then clears the flag.
   */
  private boolean waitingEffect = false;
  /**
   * Set with waitTarget by command 63; update releases the lock it took once that sprite reports
   * animationDone.
   */
  private boolean pendingLoop = false;
  private int waitTarget = 0;
  /**
   * Set by the hidemap command together with three colour components parsed directly from its
   * arguments.
   */
  public boolean mapHidden = false;
  public int[] mapHiddenColor = new int[3];
  /**
   * Number of holds that block scripts. Each increment here, in showMessage, loadScene, smsCommand
   * and effects must be matched by a decrement, or update never runs another command.
   */
  public int activeLocks;
  /**
   * Frames to wait before the next script command, counted down in update; set by commands 56 and
   * 57.
   */
  public int idleFrames;
  /**
   * While above zero, update turns all map sprite flags off once; they are turned back on when it
   * returns to zero.
   */
  public int busyCount;
  /**
   * Remembers that setAllSpriteFlags(false) was applied, so update calls it only when busyCount
   * crosses zero.
   */
  private boolean idleLocked;
  /**
   * Party and reserve lists. An actor can be in both, because command 25 copies it into the
   * reserve without removing it from the party.
   */
  public Vector actors = new Vector();
  private Vector inactiveActors = new Vector();
  /**
   * Icon name set by command 28; loadScene keeps it on the list of loaded icons when it unloads
   * everything else.
   */
  private String spriteName;
  public byte heroSpeed = 3;
  /**
   * Name string handed to the hero sprite when a scene loads. Command 10 updates it when it
   * renames sprite 0, and it is saved.
   */
  private String playerName = "0";
  public int money;
  /**
   * Outcome of the last command that reports one: 1/0 for save, load, billing and checks, or the
   * chosen index when a choice box closes.
   */
  public int resultCode;
  /**
   * Guard so triggerSprite starts only one sprite action; update clears it whenever it is about to
   * run queued commands.
   */
  public boolean inAction;
  /**
   * Thirty-two script slots holding command lists (commands 4 and 5) or queues (commands 15 and
   * 16); command 4 with a negative id uses slot |id|.
   */
  public Object[] variableSlots = new Object[32];
  public ObjectQueue commandQueue = new ObjectQueue(5);
  /**
   * Only cleared by start alongside commandQueue.
   */
  private ObjectQueue pendingQueue = new ObjectQueue(5);
  /**
   * Ids of the head images loaded by command 24, so removeSayHead(-1) can unload all of them.
   */
  private IntList recentSprites = new IntList(50);
  /**
   * Script switches; command 79 replaces the array (at least one entry), and save and load keep
   * its length.
   */
  public int[] switches = new int[100];
  private boolean hadCommands;
  /**
   * Reused one-element wrapper that lets a single command be queued like a list; queueCommands
   * copies the command into the queue before returning, so reuse is harmless.
   */
  private Object[] singleArgBuffer = new Object[1];
  int nextState = -1;
  /**
   * Index into screens of the active screen, or -1 before the first setState; nextState holds the
   * target while a switch is under way.
   */
  public int currentState = -1;
  public MessageBox messageBox;
  private Image messageBackground;
  public SceneTransition effectLayer;
  private AnimationLayer animationLayer;
  private ExpressionEvaluator conditionChecker;
  private Vector screens;
  private BaseScreen currentScene = null;
  private int shakeX = 0;
  private int shakeY = 0;
  private boolean shaking = false;
  private boolean showHud = true;
  /**
   * Set by command 90 before the movie page is shown. stop then keeps all state, and the next
   * start only releases the lock and busy count taken by that command.
   */
  private boolean reloading = false;
  /**
   * Tip texts set by the sloadtips command; paintOverlay shows loadingTips[tipIndex] on the
   * loading screen.
   */
  public String[] loadingTips = new String[100];
  public static Image logoImage;
  public int tipIndex = 0;
  public int selectedStage; // 菜单秘籍页所选的行（trigger 200+行）
  // hash of the command word -> command number used by runScript
  private static final int[][] commandCodes = {{113643, 0}, {-1361218025, 1}, {3237038, 2}, {97429520, 3}, {-1059891784, 4},
    {-1363789801, 5}, {3194945, 6}, {1004631328, 7}, {-5706639, 10}, {3242771, 11}, {104079552, 12},
    {2121976803, 13}, {107868, 14}, {1057679383, 15}, {-1922130905, 16}, {1914661512, 17}, {-747849531, 18},
    {1067838696, 19}, {1955342377, 20}, {951543133, 21}, {1352940914, 22}, {-797241726, 23}, {1985579330, 24},
    {-1800520736, 25}, {1865269317, 26}, {861990307, 27}, {-2002044652, 28}, {109757585, 29}, {3237136, 30},
    {109757182, 31}, {109254796, 32}, {-1306084975, 33}, {3522941, 34}, {3327206, 35}, {108404047, 36},
    {3529462, 37}, {103655853, 38}, {96757808, 39}, {-1859183013, 40}, {1648456269, 41}, {1986030133, 42},
    {-909705013, 43}, {585718215, 44}, {1419108417, 45}, {111187026, 46}, {112201342, 47}, {-679366008, 48},
    {-679560777, 49}, {-679560776, 50}, {-1378228891, 51}, {-1313396661, 52}, {97755795, 53}, {1428457786, 54},
    {1344365487, 55}, {1979927289, 56}, {95467907, 57}, {-840570887, 58}, {3322014, 59}, {336650525, 60},
    {2067300262, 61}, {-603792937, 62}, {-323968908, 63}, {-934610812, 64}, {-899749135, 65}, {-1411191482, 66},
    {109356383, 67}, {116519, 68}, {1972590532, 69}, {-120288704, 70}, {550689101, 71}, {3344108, 72},
    {1236617178, 73}, {1910066442, 74}, {1985702912, 75}, {1985623669, 76}, {1431111278, 77}, {-2121986179, 78},
    {949392214, 79}, {-905777475, 80}, {1952717316, 81}, {1318976733, 82}, {-1279159789, 83}, {-1357815551, 84},
    {106991005, 85}, {1872836746, 86}, {-1081119371, 87}, {3560248, 88}, {3139271, 89}, {104087344, 90},
    {"setfightshop".hashCode(), 91}, {"sloadtips".hashCode(), 92}, {"sforging".hashCode(), 93},
    {"hidemap".hashCode(), 94}, {"setani".hashCode(), 95}, {"openload".hashCode(), 96},
    {"sword".hashCode(), 97}, {"pkroom".hashCode(), 98}, {"achievement".hashCode(), 99}};

  public StoryScene() {
    reloading = false;
  }

  /**
   * Called when this page is replaced. Unless a movie page is only being shown in between, it
   * drops the helpers and screens so they can be collected, and start builds new ones.
   */
  public final void stop() {
    if (reloading) {
      return;
    }
    conditionChecker = null;
    effectLayer = null;
    animationLayer = null;
    messageBox = null;
    screens = null;
    sceneData = null;
    ((GameCanvas) super.display).menu = null;
    ((GameCanvas) super.display).battle = null;
    ((GameCanvas) super.display).shop = null;
    ((GameCanvas) super.display).level = null;
    ((GameCanvas) super.display).title = null;
  }

  /**
   * Called when this page is shown. It builds the helpers and screens, reads application
   * properties and settings, and leaves one "init" command in the queue for the first update to
   * run. After a movie page it only undoes the counts raised by command 90 and keeps the running
   * game.
   */
  public final void start() {
    try {
      if (reloading) {
        reloading = false;
        activeLocks--;
        busyCount--;
        return;
      }
      // Frees the previous session's objects before the large allocations below.
      System.gc();
      Thread.yield();
      // Painting is switched off during setup and back on at the end, so no frame draws half-built
      // screens.
      super.display.setPainting(true);
      conditionChecker = new ExpressionEvaluator(super.display);
      effectLayer = new SceneTransition(super.display);
      animationLayer = new AnimationLayer(super.display);
      messageBox = new MessageBox(this);
      screens = new Vector();
      sceneData = new Object[40];
      ((GameCanvas) super.display).menu = new MainMenuScreen();
      ((GameCanvas) super.display).battle = new BattleScreen();
      ((GameCanvas) super.display).shop = new ShopScreen();
      ((GameCanvas) super.display).level = new MapView();
      ((GameCanvas) super.display).title = new TileData();
      ((GameCanvas) super.display).hud = new Hud();
      ((BaseScreen) ((GameCanvas) super.display).menu).display = super.display;
      ((BaseScreen) ((GameCanvas) super.display).battle).display = super.display;
      ((BaseScreen) ((GameCanvas) super.display).shop).display = super.display;
      ((BaseScreen) ((GameCanvas) super.display).level).display = super.display;
      ((BaseScreen) ((GameCanvas) super.display).title).display = super.display;
      ((BaseScreen) ((GameCanvas) super.display).hud).display = super.display;
      // The order of these additions fixes the state numbers used by setState and runScript: 0
      // title, 1 menu, 2 shop, 3 battle, 4 level (map), 5 hud.
      screens.addElement(((GameCanvas) super.display).title);
      screens.addElement(((GameCanvas) super.display).menu);
      screens.addElement(((GameCanvas) super.display).shop);
      screens.addElement(((GameCanvas) super.display).battle);
      screens.addElement(((GameCanvas) super.display).level);
      screens.addElement(((GameCanvas) super.display).hud);
      currentScene = null;
      Draw.smsCountRecord(false);
      payLeftLabel = Midlet.getProperty("PayLeft");
      // An empty property counts as missing, and the built-in label is used instead.
      if (payLeftLabel == null || payLeftLabel.equals("")) {
        payLeftLabel = "点播";
      }
      payRightLabel = Midlet.getProperty("PayRight");
      if (payRightLabel == null || payRightLabel.equals("")) {
        payRightLabel = "返回";
      }
      if (tipText == null) {
        tipText = readTextResource("/yichaTip.txt");
      }
      String cpid;
      // The channel id comes from the property through Draw.setCpid, or falls back to "0000". It
      // is passed to the billing screen built below.
      if ((cpid = Midlet.getProperty("bw_cpid")) != null) {
        Draw.setCpid(cpid);
        this.channelId = Draw.cpid;
      }
      else {
        this.channelId = "0000";
      }
      // The billing screen gets as many entries as there are SMS status flags.
      billing = new PaySmsScreen(this.channelId, Draw.smsStatus.length);
      // Both queues are emptied, so the only command left is the one queued next.
      commandQueue.clear();
      pendingQueue.clear();
      commandQueue.add(new String[]{
        "init"
      });
      // Stored settings are loaded before the volume is applied, and the stored level is scaled by
      // 10.
      Draw.settingRecord(false, super.display, -1);
      super.display.audio.setVolume(Draw.volumeLevel * 10);
      try {
        // Loads the logo into the static field and touches a second image; load failures are
        // ignored and the game goes on without them.
        if ((logoImage = Image.createImage("/tok.png")) != null) {
          logoImage.getHeight();
        }
        Image.createImage("/tce.png");
      } catch (Exception e) {
      }
      super.display.setPainting(false);
      return;
    } catch (Exception e) {
      return;
    }
  }

  public final void quit() {
    super.display.audio.stopAll();
    Midlet.exitApp();
  }

  /**
   * Sets the flag and starts a ResourceLoader thread; this method does not wait for it.
   */
  public static void restart() {
    restartRequested = true;
    new ResourceLoader().start();
  }

  /**
   * Adds commands to the queue and returns false only for null or empty input. items is either one
   * command (a String[]) or a list of commands. With prepend, new commands go ahead of those
   * already waiting, so a called script runs before the rest. A "scene" command gets a transition
   * effect queued before it (6 in dark mode, else 0) once a scene has been shown, and "fight"
   * always gets effect 10.
   */
  public final boolean queueCommands(Object[] items, boolean prepend) {
    if (items == null || items.length < 1) {
      return false;
    }
    else {
      // A String[] is also an Object[], so without wrapping a single command would be walked as a
      // list of words and the casts below would fail.
      if (items instanceof String[]) {
        singleArgBuffer[0] = items;
        items = singleArgBuffer;
      }
      // commands already waiting are taken out and put back after the new ones
      Object[] waiting = null;
      // Example: with [A, B] waiting and prepend of [X], A and B are taken out, X is added, then A
      // and B go back, giving X, A, B.
      if (prepend && this.commandQueue.items.size > 0) {
        waiting = new Object[this.commandQueue.items.size];
        for (int k = 0; k < waiting.length; k++) {
          waiting[k] = this.commandQueue.poll();
        }
      }
      try {
        for (int k = 0; k < items.length; k++) {
          String[] command;
          if ((command = (String[]) items[k])[0].equals("scene")) {
            if (!noSceneShown) {
              if (Draw.darkMode) {
                this.commandQueue.add(new String[]{
                  "effect", String.valueOf(6)
                });
              }
              else {
                this.commandQueue.add(new String[]{
                  "effect", String.valueOf(0)
                });
              }
            }
          }
          else if (command[0].equals("fight")) {
            this.commandQueue.add(new String[]{
              "effect", String.valueOf(10)
            });
          }
          this.commandQueue.add(command);
        }
        if (waiting != null) {
          ObjectQueue queue = this.commandQueue;
          for (int k = 0; k < waiting.length; k++) {
            queue.items.add(waiting[k]);
          }
        }
      } catch (Exception e) {
      }
      return true;
    }
  }

  /**
   * Handles the "if"/"end" control words. It returns true when the command was used up: a false
   * "if" whose block has been skipped, or a bare "end". A true "if" returns false without
   * consuming anything, so its body runs, and its "end" is consumed later.
   */
  private boolean skipIfBlock(String[] command, boolean alreadyTaken) {
    if (command[0].equals("if")) {
      // depth counts nested if/end pairs. It starts at 1 when the "if" was already polled, and at
      // 0 when the "if" is still at the queue head and will be polled again here.
      int depth = 1;
      if (alreadyTaken) {
        depth = 0;
      }
      if (!conditionChecker.evaluate(command[1])) {
        String[] skipped;
        // Example after polling a false "if c": say (depth 1), if d (2), end (1), end (0), stop.
        // Whatever follows the second end stays queued.
        while ((skipped = (String[]) commandQueue.poll()) != null) {
          if (skipped[0].equals("if")) {
            depth++;
          }
          if (skipped[0].equals("end")) {
            depth--;
          }
          if (depth == 0) {
            break;
          }
        }
        return true;
      }
    }
    if (command[0].equals("end")) {
      return true;
    }
    return false;
  }

  /**
   * Runs queued commands, called by update when nothing holds a lock. Commands run one after
   * another in the same call until one leaves stopAfter true, which waits for a later update, or
   * until the queue is empty. Words not in commandCodes are dropped. An exception ends the call,
   * and the command that threw has already been taken from the queue.
   */
  public final void runScript() {
    try {
      // The wait flag uses up this whole call even after it is cleared, so the next command runs
      // on a later update.
      if (waitingEffect) {
        if (messageBox.enabled && !messageBox.isHidden()) {
          return;
        }
        waitingEffect = false;
        return;
      }
      while (true) {
        // An empty queue also stops the message background from being drawn.
        if (this.commandQueue.items.size < 1) {
          messageBox.ready = false;
          return;
        }
        String[] command = (String[]) this.commandQueue.poll();
        if (!skipIfBlock(command, false)) {
          String[] nextCommand;
          // The message background stays up only while the next command is another "say" or
          // "info", so consecutive lines share one panel without flicker.
          if (messageBox.ready && (nextCommand = (String[]) this.commandQueue.peek()) != null
              && (!nextCommand[0].equals("say") && !nextCommand[0].equals("info"))) {
            messageBox.ready = false;
          }
          hadCommands = true;
          int code = -1;
          // Commands are matched by String.hashCode with a linear scan of commandCodes, and the
          // first equal hash wins.
          int hash = command[0].hashCode();
          for (int k = 0; k < commandCodes.length; k++) {
            if (hash == commandCodes[k][0]) {
              code = commandCodes[k][1];
              break;
            }
          }
          if (code != -1) {
            Actor member = null;
            // true: stop after this command until the next update
            boolean stopAfter = true;
            switch (code) {
              case 0:
                // Speaker id is resolved, and the text is shown in the bottom panel with no
                // choices and the default duration.
                say(Draw.resolve(command[1]), command[2], null, false);
                break;
              case 1: {
                String text;
                // With a fifth argument, the text is replaced in place in the command array by the
                // property "GameInfo-Text" plus the resolved number when that property exists;
                // command[3] supplies the choice text.
                if (command.length >= 5 && (text = Midlet.getProperty("GameInfo-Text" + Draw.resolve(command[4]))) != null) {
                  command[2] = text;
                }
                say(Draw.resolve(command[1]), command[2], command[3], false);
                break;
              }
              case 2:
                // Centered notice. One argument uses speaker -1 and the default duration, two add
                // a duration and hide the cursor (speaker -2), and three let the third argument
                // pick -1 when it is 1. Longer commands show nothing.
                if (command.length <= 2) {
                  say(-1, command[1], null, true);
                  break;
                }
                if (command.length <= 3) {
                  showMessage(-2, command[1], null, true, Draw.resolve(command[2]));
                  break;
                }
                if (command.length <= 4) {
                  showMessage(Draw.resolve(command[3]) == 1 ? -1 : -2, command[1], null, true, Draw.resolve(command[2]));
                }
                break;
              case 3:
                // Takes a lock before switching to the battle screen and passing it the command
                // and the current map's data file; nothing in this method releases that lock.
                activeLocks++;
                setState(3);
                ((GameCanvas) super.display).battle.enterBattle(command, ((GameCanvas) super.display).level.dataFile);
                break;
              case 4: {
                int scriptId;
                // A negative id runs the command list stored in variableSlots[|id|]. Id 0 also
                // empties both actor lists before its commands are queued. stopAfter is false, so
                // the inserted commands begin in this same call.
                if ((scriptId = Draw.resolve(command[1])) < 0) {
                  queueCommands((Object[]) variableSlots[Math.abs(scriptId)], true);
                }
                else {
                  if (scriptId == 0) {
                    actors.removeAllElements();
                    inactiveActors.removeAllElements();
                  }
                  queueCommands(DataTables.getCommands(scriptId), true);
                }
                stopAfter = false;
                break;
              }
              case 5:
                // Stores the argument split on '/' and ',' as a list of commands for later use by
                // command 4 or createSprite.
                variableSlots[Draw.resolve(command[1])] = Draw.splitArray(command[2], '/', ',');
                stopAfter = false;
                break;
              case 6:
                commandQueue.clear();
                break;
              case 7:
                // Sets the two shared cursor values and refreshes the map's score display at once.
                Draw.cursorX = Draw.resolve(command[1]);
                Draw.cursorY = Draw.resolve(command[2]);
                ((GameCanvas) super.display).level.refreshScore();
                stopAfter = false;
                break;
              case 10: {
                int spriteId = Draw.resolve(command[1]);
                String name = command[2];
                // Renaming sprite 0 also updates playerName, which loadScene and saveGame use for
                // the hero.
                if (spriteId == 0) {
                  playerName = name;
                }
                ((GameCanvas) super.display).level.findSpriteById(spriteId).setSpriteName(name);
                stopAfter = false;
                break;
              }
              case 11:
                DataTables.addItem(Draw.resolve(command[1]), Draw.resolve(command[2]));
                stopAfter = false;
                break;
              case 12:
                money += Draw.resolve(command[1]);
                stopAfter = false;
                break;
              case 13:
                ((GameCanvas) super.display).level.findSpriteById(Draw.resolve(command[1])).mirrored = true;
                ((GameCanvas) super.display).level.refreshScore();
                break;
              case 14: {
                // Writes one tile: layer 0 is the base, 1 the overlay, and any other value the
                // extra layer. Cells are stored row by row, so column 2, row 3 on a map 10 wide is
                // index 32, and tiles above 127 wrap negative in the byte array.
                MapView level = ((GameCanvas) super.display).level;
                int layerIndex = Draw.resolve(command[1]);
                int column = Draw.resolve(command[2]);
                int row = Draw.resolve(command[3]);
                int tile = Draw.resolve(command[4]);
                byte[] cells;
                switch (layerIndex) {
                  case 0:
                    cells = level.baseLayer;
                    // Base tiles are also drawn at once into the current back buffer, one cell in
                    // from the offset: column 2, row 0 with zero offsets draws at (72, 24).
                    if (tile > 0) {
                      int x = level.offsetX + (column + 1) * 24;
                      int y = level.offsetY + (row + 1) * 24;
                      DataTables.getIcon(level.dataFile).drawFrame(level.backGraphics[level.bufferIndex], tile, x, y);
                    }
                    break;
                  case 1:
                    cells = level.overlayLayer;
                    break;
                  default:
                    cells = level.extraLayer;
                    break;
                }
                cells[row * level.mapWidth + column] = (byte) tile;
                level.needsRedraw = true;
                stopAfter = false;
                break;
              }
              case 15:
                // Like command 5, but wraps the split list in an ObjectQueue, which command 16
                // hands to a sprite as its animation.
                variableSlots[Draw.resolve(command[1])] = new ObjectQueue(Draw.splitArray(command[2], '/', ','));
                stopAfter = false;
                break;
              case 16:
                ((GameCanvas) super.display).level.findSpriteById(Draw.resolve(command[1])).setAnimation((ObjectQueue) variableSlots[Draw.resolve(command[2])]);
                break;
              case 17:
                ((GameCanvas) super.display).level.focusSprite = ((GameCanvas) super.display).level.findSpriteById(Draw.resolve(command[1]));
                stopAfter = false;
                break;
              case 18: {
                // Pans the camera. Three arguments give a tile and a speed; two give a sprite id,
                // whose tile is used, and a speed. The target is tileX*24-12 and
                // tileY*24-heroHeight/2, so tile (5, 4) with heroHeight 32 targets (108, 80). A
                // pan already running is left alone, otherwise a lock is taken on the session
                // until the camera arrives.
                int spriteId = 0;
                int tileX;
                int tileY;
                int speed;
                if (command.length == 4) {
                  tileX = Draw.resolve(command[1]);
                  tileY = Draw.resolve(command[2]);
                  speed = Draw.resolve(command[3]);
                }
                else {
                  spriteId = Draw.resolve(command[1]);
                  tileX = -1;
                  tileY = -1;
                  speed = Draw.resolve(command[2]);
                }
                if (tileX == -1) {
                  tileX = ((GameCanvas) super.display).level.findSpriteById(spriteId).tileX;
                }
                if (tileY == -1) {
                  tileY = ((GameCanvas) super.display).level.findSpriteById(spriteId).tileY;
                }
                MapView level = ((GameCanvas) super.display).level;
                int centerY = tileY * 24 - Draw.heroHeight / 2;
                int centerX = tileX * 24 - 12;
                if (!level.cameraMoving) {
                  level.focusCenterX = centerX;
                  level.focusCenterY = centerY;
                  level.cameraSpeed = speed;
                  level.focusSprite = null;
                  level.cameraMoving = true;
                  ((GameCanvas) level.display).session.activeLocks++;
                }
                break;
              }
              case 19:
                // createSprite returns false only when the new sprite got a movement queue, and
                // then the script waits a frame.
                if (createSprite(command)) {
                  stopAfter = false;
                }
                break;
              case 20: {
                MapView level = ((GameCanvas) super.display).level;
                GameObject sprite;
                // Unlinks the sprite from its layer, disposes its sheet and takes it out of the
                // map's list; an unknown id does nothing.
                if ((sprite = level.findSpriteById(Draw.resolve(command[1]))) != null) {
                  sprite.detach();
                  if (sprite.spriteSheet != null) {
                    sprite.spriteSheet.dispose();
                    sprite.spriteSheet = null;
                  }
                  level.sprites.removeElementAt(level.sprites.indexOf(sprite));
                }
                stopAfter = false;
                break;
              }
              case 21: {
                GameObject sprite;
                if ((sprite = ((GameCanvas) super.display).level.findSpriteById(Draw.resolve(command[1]))) != null) {
                  // Moves the sprite under the behaviour handler registered with the given name.
                  sprite.setLayer(DataTables.findLayer(command[2]));
                }
                stopAfter = false;
                break;
              }
              case 22: {
                int spriteId = Draw.resolve(command[1]);
                int tileX = Draw.resolve(command[2]);
                int tileY = Draw.resolve(command[3]);
                byte state = (byte) Draw.resolve(command[4]);
                GameObject sprite = ((GameCanvas) super.display).level.findSpriteById(spriteId);
                // Teleports: the sprite is unlinked, placed at tile*24 pixels, linked back into
                // its layer, and given the same state as base state, sheet animation and current
                // action.
                sprite.detach();
                sprite.pixelX = tileX * 24;
                sprite.pixelY = tileY * 24;
                sprite.layer.attach(sprite);
                sprite.baseState = state;
                sprite.spriteSheet.setAnim(state);
                sprite.action = state;
                stopAfter = false;
                break;
              }
              case 23: {
                boolean found = false;
                int actorId = Draw.resolve(command[1]);
                // Adds an actor to the party. A reserve copy with that id is moved back if one
                // exists; otherwise a new Actor is built.
                for (int k = 0; k < inactiveActors.size(); k++) {
                  if (((Actor) inactiveActors.elementAt(k)).id == actorId) {
                    actors.addElement(inactiveActors.elementAt(k));
                    inactiveActors.removeElementAt(k);
                    found = true;
                    break;
                  }
                }
                if (!found) {
                  actors.addElement(new Actor(actorId, false));
                }
                stopAfter = false;
                break;
              }
              case 24: {
                // Loads the head image for speaker id under "say_head" plus the id. The file name
                // comes from the second argument when given, else from the id text. Any older
                // image with that id is removed first, so the id is listed only once in
                // recentSprites.
                int headId = Draw.resolve(command[1]);
                removeSayHead(headId);
                String path;
                if (command.length > 2) {
                  path = "/system/4_" + command[2] + ".png";
                }
                else {
                  path = "/system/4_" + command[1] + ".png";
                }
                DataTables.addImage(Draw.readImage(path), "say_head" + headId);
                recentSprites.add(headId);
                stopAfter = false;
                break;
              }
              case 25: {
                int actorId = Draw.resolve(command[1]);
                // Copies the party actor into the reserve and leaves it in the party as well.
                for (int k = 0; k < actors.size(); k++) {
                  if (((Actor) actors.elementAt(k)).id == actorId) {
                    inactiveActors.addElement(actors.elementAt(k));
                    break;
                  }
                }
                stopAfter = false;
                break;
              }
              case 26: {
                int actorId = Draw.resolve(command[1]);
                // Removes an actor from the party and lowers equippedCount for every equipped item
                // (-1 marks an empty slot). Its sprite is disposed only when the reserve holds no
                // actor with that id.
                for (int k = 0; k < actors.size(); k++) {
                  if (((Actor) actors.elementAt(k)).id == actorId) {
                    for (int m = 0; m < ((Actor) actors.elementAt(k)).equipment.length; m++) {
                      if (((Actor) actors.elementAt(k)).equipment[m] != -1) {
                        DataTables.getItemInfo(((Actor) actors.elementAt(k)).equipment[m]).equippedCount--;
                      }
                    }
                    boolean stillInactive = false;
                    for (int m = 0; m < inactiveActors.size(); m++) {
                      if (((Actor) inactiveActors.elementAt(m)).id == actorId) {
                        stillInactive = true;
                        break;
                      }
                    }
                    Actor removed;
                    if (!stillInactive && (removed = (Actor) actors.elementAt(k)).sprite != null) {
                      removed.sprite.dispose();
                      removed.sprite = null;
                    }
                    actors.removeElementAt(k);
                    break;
                  }
                }
                stopAfter = false;
                break;
              }
              case 27: {
                int actorId = Draw.resolve(command[1]);
                // Drops the reserve entry with this id, if any.
                for (int k = 0; k < inactiveActors.size(); k++) {
                  if (((Actor) inactiveActors.elementAt(k)).id == actorId) {
                    inactiveActors.removeElementAt(k);
                    break;
                  }
                }
                stopAfter = false;
                break;
              }
              case 28:
                // Name is turned into the "sprite_" icon key kept by loadScene.
                spriteName = "sprite_" + command[1];
                stopAfter = false;
                break;
              case 29:
                // Sets party values through setPartyHpMp, where -1 means refill and other
                // negatives mean no change.
                setPartyHpMp(Draw.resolve(command[1]), Draw.resolve(command[2]));
                stopAfter = false;
                break;
              case 30:
                // Game initialization, logged as cmdInitialize on failure. It registers the
                // behaviour handlers that later lookups find by name, loads optional loading and
                // banner sprites and the event and forging tables, and caches system icons. It
                // then enters state 0.
                super.display.setPainting(true);
                try {
                  levelLimits = null;
                  levelLimits = new int[1];
                  levelLimits[0] = Draw.levelCap;
                  DataTables.registerHandler("still", new BaseHandler(this));
                  DataTables.registerHandler("still2", new TalkHandler(this));
                  DataTables.registerHandler("manual", new ActorRules(this));
                  DataTables.registerHandler("auto", new AutoHandler(this));
                  DataTables.registerHandler("serial", new SerialHandler(this));
                  DataTables.registerHandler("fight", new RandomMoveBehavior(this));
                  if (Draw.loadingMode != 0) {
                    int frames;
                    // A negative loadingMode gives the same frame count; its sign only decides in
                    // paintOverlay whether the loading text is drawn.
                    if ((frames = Draw.loadingMode) < 0) {
                      frames = -frames;
                    }
                    DataTables.loadSprite("system_18", frames);
                    Draw.loadingPanel = DataTables.getIcon("system_18");
                  }
                  if (Draw.bannerFrames > 0) {
                    DataTables.loadSprite("system_19", Draw.bannerFrames);
                    Draw.bannerImage2 = DataTables.getIcon("system_19");
                  }
                  String maxCount;
                  if ((maxCount = Midlet.getProperty("SMS-MaxCount")) != null) {
                    // The property value passes through Draw.setCpid and is read back from
                    // Draw.cpid as a number.
                    Draw.setCpid(maxCount);
                    Draw.smsMaxCount = Draw.resolve(Draw.cpid);
                  }
                  // Each table stream is released and collected before the next file is opened,
                  // which keeps peak memory low.
                  Draw.openResource("/event.bin");
                  DataTables.readEvents(Draw.stream);
                  Draw.stream = null;
                  System.gc();
                  Draw.openResource("/forging.bin");
                  DataTables.readForging(Draw.stream);
                  Draw.stream = null;
                  System.gc();
                  DataTables.loadIcon("system_10", 14, 14);
                  DataTables.loadIcon("system_11", 7, 11);
                  DataTables.preload("system_9");
                  Draw.lineImage = DataTables.getIcon("system_10");
                  DataTables.preload("system_25");
                  DataTables.preload("system_26");
                  Draw.bannerImage = DataTables.getIcon("system_26");
                  Draw.panelHeight = DataTables.getIcon("system_25").getHeight();
                  if (messageBackground == null) {
                    messageBackground = DataTables.getIcon("system_25").image;
                  }
                  super.display.setPainting(false);
                  setState(0);
                  break;
                } catch (Exception e) {
                  Draw.logError("cmdInitialize " + e);
                  break;
                }
              case 31: {
                int state = Draw.resolve(command[1]);
                Draw.resolve(command[2]);
                // Switches screens and goes straight on with the next command.
                setState(state);
                stopAfter = false;
                break;
              }
              case 32:
                super.display.audio.stopAll();
                // Loads a scene from its id, start tile and direction, and the start tile is also
                // passed as the hero's end bounds. Music stops first.
                loadScene(Draw.resolve(command[1]), Draw.resolve(command[2]), Draw.resolve(command[3]), Draw.resolve(command[2]), Draw.resolve(command[3]), Draw.resolve(command[4]));
                stopAfter = false;
                break;
              case 33:
                playEffect(Draw.resolve(command[1]));
                break;
              case 34: {
                // Saves to slot 4 unless a slot is given; resultCode becomes 1 on success, else 0.
                // Saving here is forced past the map's saveEnabled flag.
                int slot = 4;
                if (command.length >= 2) {
                  slot = Draw.resolve(command[1]);
                }
                resultCode = saveGame(slot, true) ? 1 : 0;
                stopAfter = false;
                break;
              }
              case 35: {
                // Loads slot 4 unless a slot is given, with resultCode 1 on success.
                int slot = 4;
                if (command.length >= 2) {
                  slot = Draw.resolve(command[1]);
                }
                resultCode = loadGame(slot) ? 1 : 0;
                stopAfter = false;
                break;
              }
              case 36:
                super.display.audio.stopAll();
                ((GameCanvas) super.display).restartGame();
                break;
              case 37:
                // Opens the shop from the argument list; the script waits a frame afterwards.
                openShop(command);
                break;
              case 38:
                learnSkill(Draw.resolve(command[1]), Draw.resolve(command[2]));
                stopAfter = false;
                break;
              case 39: {
                // Gives the item and equips it on the party actor with the given id. The item is
                // added first so there is one to equip, and an unknown actor gets nothing.
                int actorId = Draw.resolve(command[2]);
                for (int k = 0; k < actors.size(); k++) {
                  if (((Actor) actors.elementAt(k)).id == actorId) {
                    member = (Actor) actors.elementAt(k);
                    break;
                  }
                }
                if (member != null) {
                  DataTables.addItem(Draw.resolve(command[1]), 1);
                  member.equip(DataTables.getItemInfo(Draw.resolve(command[1])), true);
                }
                stopAfter = false;
                break;
              }
              case 40:
                super.display.audio.play(Draw.resolve(command[1]), Draw.resolve(command[2]));
                stopAfter = false;
                break;
              case 41:
                super.display.audio.stopAll();
                stopAfter = false;
                break;
              case 42:
                if (command[1] != null) {
                  effectLayer.enter(5, Draw.resolve(command[1]), 0, null);
                }
                break;
              case 43: {
                // Screen tint. With colour arguments, an amount of 255 sets the fade level and
                // overlay at once; any other amount runs transition 7 with mode 1 unless a sixth
                // argument gives another. Without colours, only an amount of 0 does something, by
                // turning the overlay off.
                int fadeMode = 1;
                int amount = Draw.resolve(command[1]);
                if (command.length >= 3) {
                  Draw.fadeColor[0] = Draw.resolve(command[2]);
                  Draw.fadeColor[1] = Draw.resolve(command[3]);
                  Draw.fadeColor[2] = Draw.resolve(command[4]);
                  if (command.length >= 6) {
                    fadeMode = Draw.resolve(command[5]);
                  }
                  if (amount == 255) {
                    Draw.fadeLevel = 255;
                    ((GameCanvas) super.display).level.overlayRequested = true;
                    break;
                  }
                  effectLayer.enter(7, amount, fadeMode, null);
                  break;
                }
                if (amount == 0) {
                  ((GameCanvas) super.display).level.overlayRequested = false;
                }
                break;
              }
              case 44: {
                MapView level = ((GameCanvas) super.display).level;
                int spriteId = Draw.resolve(command[1]);
                boolean active = Draw.resolve(command[2]) != 0;
                level.findSpriteById(spriteId).active = active;
                stopAfter = false;
                break;
              }
              case 45:
                // Packs the three components into one RGB int: 255, 128, 0 gives 0xFF8000.
                Draw.palette[Draw.resolve(command[1])] = Draw.resolve(command[2]) << 16 | Draw.resolve(command[3]) << 8 | Draw.resolve(command[4]);
                stopAfter = false;
                break;
              case 46: {
                GameObject sprite;
                if ((sprite = ((GameCanvas) super.display).level.findSpriteById(Draw.resolve(command[1]))) != null) {
                  // Queues a frame, and optionally an action, for the sprite to take.
                  sprite.queuedFrame = (byte) Draw.resolve(command[2]);
                  if (command.length >= 4) {
                    sprite.queuedAction = (byte) Draw.resolve(command[3]);
                  }
                }
                stopAfter = false;
                break;
              }
              case 47:
                shaking = Draw.resolve(command[1]) != 0;
                stopAfter = false;
                break;
              case 48:
                // Makes the next runScript call wait for the message box to be disabled or hidden.
                waitingEffect = true;
                break;
              case 49:
                // Custom box position, rows and right edge for inline mode; values of 0 or less
                // make showMessage use the Draw defaults.
                messageBox.customX = Draw.resolve(command[1]);
                stopAfter = false;
                break;
              case 50:
                messageBox.customY = Draw.resolve(command[1]);
                stopAfter = false;
                break;
              case 51:
                messageBox.customRows = Draw.resolve(command[1]);
                stopAfter = false;
                break;
              case 52:
                messageBox.customRight = Draw.resolve(command[1]);
                stopAfter = false;
                break;
              case 53:
                // With only one argument, inline mode is set and both the backdrop and the box are
                // switched off. A second argument sets the backdrop. A third enables or disables
                // the box, and enabling puts the hero under the "still" handler.
                messageBox.inlineMode = Draw.resolve(command[1]) != 0;
                if (command.length >= 3 && command[2] != null) {
                  Draw.showBackdrop = Draw.resolve(command[2]) != 0;
                }
                if (command.length >= 4 && command[3] != null) {
                  messageBox.enabled = Draw.resolve(command[3]) != 0;
                  if (messageBox.enabled) {
                    ((GameCanvas) super.display).level.findSpriteById(0).setLayer(DataTables.findLayer("still"));
                  }
                }
                if (command.length < 3) {
                  Draw.showBackdrop = false;
                  messageBox.enabled = false;
                }
                break;
              case 54:
                Draw.saveFlag = (byte) Draw.resolve(command[1]);
                stopAfter = false;
                break;
              case 55: {
                // When SMS is enabled, queues the SMS-Intro property text for this id as a "say"
                // ahead of the rest. It is skipped when the optional flag is 1 and the id is
                // already paid for.
                if (!Draw.smsEnabled) {
                  stopAfter = false;
                  break;
                }
                int smsId = Draw.resolve(command[1]);
                if (command.length > 2 && Draw.resolve(command[2]) == 1 && Draw.smsStatus[smsId] == 1) {
                  stopAfter = false;
                  break;
                }
                String intro;
                if ((intro = Midlet.getProperty("SMS-Intro" + smsId)) != null) {
                  queueCommands(new String[]{
                    "say", "-1", intro
                  }, true);
                }
                stopAfter = false;
                break;
              }
              case 56:
                smsCommand(command);
                // falls through to 57
              case 57:
                // Waits that many update frames before the next command. After smsCommand the same
                // first argument, the SMS id, is used as the frame count.
                idleFrames = Draw.resolve(command[1]);
                break;
              case 58:
                removeSayHead(Draw.resolve(command[1]));
                stopAfter = false;
                break;
              case 59:
                // Hands the whole command to transition 20.
                effectLayer.enter(20, 0, 0, command);
                break;
              case 60:
                // Loads "/s<n>.png" and stores it under the same path; command 62 unloads it by
                // that key.
                DataTables.addImage(GameCanvas.loadImage("/s" + Draw.resolve(command[1]) + ".png"), "/s" + Draw.resolve(command[1]) + ".png");
                stopAfter = false;
                break;
              case 61:
                if (command.length <= 2) {
                  animationLayer.setEffect(Draw.resolve(command[1]));
                  break;
                }
                if (command.length <= 5) {
                  // Adds a kind 1 animation effect, with the first argument last in the call and
                  // the full command passed along.
                  animationLayer.addEffect(1, Draw.resolve(command[2]), Draw.resolve(command[3]), Draw.resolve(command[1]), command);
                  break;
                }
                animationLayer.addEffect(1, Draw.resolve(command[2]), Draw.resolve(command[3]), Draw.resolve(command[1]), command);
                break;
              case 62:
                DataTables.unloadIcon("/s" + Draw.resolve(command[1]) + ".png");
                stopAfter = false;
                break;
              case 63:
                // Blocks scripts until the given sprite finishes its animation; update checks this
                // each frame.
                pendingLoop = true;
                waitTarget = Draw.resolve(command[1]);
                activeLocks++;
                break;
              case 64:
                // One argument adds the item with a count of 0; two arguments take a skill from an
                // actor instead.
                if (command.length == 2) {
                  DataTables.addItem(Draw.resolve(command[1]), 0);
                }
                else if (command.length == 3) {
                  forgetSkill(Draw.resolve(command[1]), Draw.resolve(command[2]));
                }
                stopAfter = false;
                break;
              case 65: {
                // Levels a unit to the given level, or one level up when no level is given.
                Actor unit = ((GameCanvas) super.display).level.findUnitById(Draw.resolve(command[1]));
                if (command.length >= 3) {
                  levelUpTo(unit, Draw.resolve(command[2]));
                }
                else {
                  levelUpTo(unit, -1);
                }
                stopAfter = false;
                break;
              }
              case 66: {
                // Adds a map trigger. command[1] is the point count n, then 2n coordinates, then
                // the script. For n = 3, coordinates are command[2..7] and the script is
                // command[8].
                int index = 0;
                int valueCount;
                Object[] points = new Object[(valueCount = Draw.resolve(command[1]) << 1) / 2];
                for (int k = 0; k < valueCount; k += 2) {
                  short[] point;
                  (point = new short[2])[0] = (short) Draw.resolve(command[k + 2]);
                  point[1] = (short) Draw.resolve(command[k + 3]);
                  points[index++] = point;
                }
                Object[] script = Draw.splitArray(command[valueCount + 2], '/', ',');
                ((GameCanvas) super.display).level.triggers.addElement(new ObjectPair(points, script));
                stopAfter = false;
                break;
              }
              case 67: {
                GameObject sprite = ((GameCanvas) super.display).level.findSpriteById(Draw.resolve(command[1]));
                boolean hidden = Draw.resolve(command[2]) != 0;
                // The sprite's marker in its grid is lowered or raised by id+7 only when the
                // hidden state really changes, so repeating a command cannot add it twice.
                if (sprite.hidden != hidden) {
                  sprite.hidden = hidden;
                  if (hidden) {
                    sprite.pixels[sprite.cellY * sprite.width + sprite.cellX] -= (byte) (sprite.id + 7);
                  }
                  else {
                    sprite.pixels[sprite.cellY * sprite.width + sprite.cellX] += (byte) (sprite.id + 7);
                  }
                }
                stopAfter = false;
                break;
              }
              case 68:
                conditionChecker.assignMem(command[1]);
                stopAfter = false;
                break;
              case 69:
                // Sub-effects: -1 clears them, 1 adds a kind 3 flash-and-streak effect with a
                // count and a duration that defaults to 70, and 2 adds a kind 4 particle effect
                // from two values.
                switch (Draw.resolve(command[1])) {
                  case -1:
                    animationLayer.setEffect(-1);
                    break;
                  case 0:
                    Draw.resolve(command[2]);
                    break;
                  case 1: {
                    int duration = 70;
                    if (command.length >= 4) {
                      duration = Draw.resolve(command[3]);
                    }
                    animationLayer.addEffect(3, 2147483646, Draw.resolve(command[2]), duration, null);
                    break;
                  }
                  case 2:
                    animationLayer.addEffect(4, Draw.resolve(command[2]), Draw.resolve(command[3]), 0, null);
                    break;
                  default:
                    break;
                }
                break;
              case 70:
                // The HUD flag is 1 to show; it is saved, and the score display is refreshed.
                showHud = Draw.resolve(command[1]) == 1;
                ((GameCanvas) super.display).level.refreshScore();
                break;
              case 71:
                ((GameCanvas) super.display).level.saveEnabled = Draw.resolve(command[1]) != 0;
                stopAfter = false;
                break;
              case 72: {
                // Corner marks on or off, with an optional margin passed to setMask.
                int margin = 0;
                if (command.length > 2) {
                  margin = Draw.resolve(command[2]);
                }
                setMask(Draw.resolve(command[1]) == 1, margin);
                break;
              }
              case 73: {
                // Clears pair slot n in sceneData, then with at least four values stores four
                // bounds and the remaining values as a sequence. Eight arguments leave a sequence
                // of two; n must stay below 20 for the 40-entry array.
                int slot = Draw.resolve(command[1]);
                sceneData[slot << 1] = null;
                sceneData[(slot << 1) + 1] = null;
                if (command.length >= 4) {
                  short[] bounds;
                  (bounds = new short[4])[0] = (short) Draw.resolve(command[2]);
                  bounds[1] = (short) Draw.resolve(command[3]);
                  bounds[2] = (short) Draw.resolve(command[4]);
                  bounds[3] = (short) Draw.resolve(command[5]);
                  short[] sequence = new short[command.length - 6];
                  for (int k = 0; k < command.length - 6; k++) {
                    sequence[k] = (short) Draw.resolve(command[k + 6]);
                  }
                  sceneData[slot << 1] = bounds;
                  sceneData[(slot << 1) + 1] = sequence;
                }
                break;
              }
              case 74:
              case 89:
              case 98:
              // These commands only make the script wait a frame.
              case 99:
                break;
              case 75:
                // "reset" sets stateArgs to 0, 7 and then all -1. Otherwise the arguments fill
                // stateArgs from index 2 on, and index 1 becomes stateArgs[5] /
                // ExpTable.rowHeight. The command must supply stateArgs.length - 1 values.
                if (command[1].equals("reset")) {
                  SceneTransition.stateArgs[0] = 0;
                  SceneTransition.stateArgs[1] = 7;
                  for (int k = 2; k < SceneTransition.stateArgs.length; k++) {
                    SceneTransition.stateArgs[k] = -1;
                  }
                  break;
                }
                SceneTransition.stateArgs[0] = 1;
                for (int k = 2; k < SceneTransition.stateArgs.length; k++) {
                  SceneTransition.stateArgs[k] = Draw.resolve(command[k - 1]);
                }
                SceneTransition.stateArgs[1] = SceneTransition.stateArgs[5] / ExpTable.rowHeight;
                break;
              case 76: {
                // Edits an item: 0 sets its type, 1 its price, and 2 or 3 replace its icon or
                // frame id list with the remaining arguments.
                ItemInfo itemInfo = DataTables.getItemInfo(Draw.resolve(command[1]));
                switch (Draw.resolve(command[2])) {
                  case 0:
                    itemInfo.itemType = (byte) Draw.resolve(command[3]);
                    break;
                  case 1:
                    itemInfo.price = Draw.resolve(command[3]);
                    break;
                  case 2:
                    itemInfo.iconIds = null;
                    itemInfo.iconIds = new short[command.length - 3];
                    for (int k = 0; k < command.length - 3; k++) {
                      itemInfo.iconIds[k] = (short) Draw.resolve(command[k + 3]);
                    }
                    break;
                  case 3:
                    itemInfo.frameIds = null;
                    itemInfo.frameIds = new short[command.length - 3];
                    for (int k = 0; k < command.length - 3; k++) {
                      itemInfo.frameIds[k] = (short) Draw.resolve(command[k + 3]);
                    }
                    break;
                  default:
                    break;
                }
                break;
              }
              case 77: {
                // Reads n from text like "mem[12]": start moves past "mem[" to the index of '1',
                // end stops at ']', giving "12". The text must contain a closing bracket.
                int end = 0;
                int start;
                if ((start = command[1].indexOf("mem[")) != -1) {
                  start += 4;
                  for (int k = start; k < command[1].length(); k++) {
                    if (command[1].charAt(k) == ']') {
                      end = k;
                      break;
                    }
                  }
                  saveSlot = Integer.parseInt(command[1].substring(start, end));
                }
                break;
              }
              case 78:
                stopAfter = false;
                break;
              case 79: {
                int size;
                // Replaces the switches with a fresh zeroed array; sizes of 0 or less become 1.
                if ((size = Draw.resolve(command[1])) <= 0) {
                  size = 1;
                }
                switches = null;
                switches = new int[size];
                break;
              }
              case 80: {
                int index;
                // Sets one counter; indexes past the end are ignored.
                if ((index = Draw.resolve(command[1])) < counters.length) {
                  counters[index] = Draw.resolve(command[2]);
                }
                break;
              }
              case 81: {
                int flag;
                // Sets skip flag 0, 1 or 2, and with a second argument that slot's level. Indexes
                // outside 0 to 2 fail when writing slotLevels.
                if ((flag = Draw.resolve(command[1])) == 0) {
                  skipFlag0 = true;
                }
                if (flag == 1) {
                  skipFlag1 = true;
                }
                if (flag == 2) {
                  skipFlag2 = true;
                }
                if (command.length > 2) {
                  slotLevels[flag] = Draw.resolve(command[2]);
                }
                stopAfter = false;
                break;
              }
              case 82:
                pendingValue = Draw.resolve(command[1]);
                stopAfter = false;
                break;
              case 83: {
                // All arguments become the new level ceilings, and the first one applies again.
                int count = command.length - 1;
                levelLimits = null;
                levelLimits = new int[count];
                for (int k = 0; k < count; k++) {
                  levelLimits[k] = Draw.resolve(command[k + 1]);
                }
                levelIndex = 0;
                stopAfter = false;
                break;
              }
              case 84:
                levelIndex = Draw.resolve(command[1]);
                stopAfter = false;
                break;
              case 85:
                // Forces resultCode to 1 and waits a frame.
                resultCode = 1;
                break;
              case 86:
                Draw.setSaveVars(Draw.resolve(command[1]) == 1, Draw.resolve(command[2]), Draw.resolve(command[3]));
                stopAfter = false;
                break;
              case 87:
                // Sets the SMS limit and optional override message, then stores the SMS count
                // record.
                Draw.smsMaxCount = Draw.resolve(command[1]);
                if (command.length > 2) {
                  Draw.smsOverride = command[2];
                }
                Draw.smsCountRecord(true);
                break;
              case 88:
                // Rebuilds textBox: 0 clears the text, 1 takes the argument, 2 reuses smsText, and
                // 3 uses the SMS-Intro property. Modes 4 and 5 first try nextSmsText and fall back
                // like 1 or 3, also setting Draw.smsIntro.
                textBox = null;
                switch (Draw.resolve(command[1])) {
                  case 0:
                    smsText = null;
                    break;
                  case 1: {
                    String text = Draw.toBuffer(command[2]).toString();
                    smsText = command[2];
                    textBox = new TextLayout(text);
                    break;
                  }
                  case 2:
                    if (smsText != null) {
                      String text = Draw.toBuffer(smsText).toString();
                      textBox = new TextLayout(text);
                    }
                    break;
                  case 3: {
                    int smsId = Draw.resolve(command[2]);
                    smsText = Midlet.getProperty("SMS-Intro" + smsId);
                    String text = Draw.toBuffer(smsText).toString();
                    textBox = new TextLayout(text);
                    break;
                  }
                  case 4: {
                    String text;
                    if ((text = nextSmsText()) == null) {
                      smsText = command[2];
                      text = Draw.toBuffer(smsText).toString();
                      Draw.smsIntro = Draw.resolve(command[3]);
                    }
                    textBox = new TextLayout(text);
                    break;
                  }
                  case 5: {
                    String text;
                    if ((text = nextSmsText()) == null) {
                      int smsId = Draw.resolve(command[2]);
                      smsText = Midlet.getProperty("SMS-Intro" + smsId);
                      text = Draw.toBuffer(smsText).toString();
                      Draw.smsIntro = Draw.resolve(command[3]);
                    }
                    textBox = new TextLayout(text);
                    break;
                  }
                  default:
                    break;
                }
                break;
              case 90:
                // Shows the movie page. reloading keeps stop from tearing down state, and the lock
                // and busy count taken here are released by the next start.
                reloading = true;
                activeLocks++;
                busyCount++;
                ((GameCanvas) super.display).gameScene.setMovie(command[1]);
                super.display.showPage(((GameCanvas) super.display).gameScene);
                break;
              case 91:
                ((GameCanvas) super.display).level.fightShopArgs = null;
                ((GameCanvas) super.display).level.fightShopArgs = new int[command.length - 1];
                for (int k = 0; k < ((GameCanvas) super.display).level.fightShopArgs.length; k++) {
                  ((GameCanvas) super.display).level.fightShopArgs[k] = Integer.parseInt(command[k + 1]);
                }
                break;
              case 92: {
                // sloadtips: plain index and text for loadingTips.
                int index = Integer.parseInt(command[1]);
                loadingTips[index] = command[2];
                break;
              }
              case 93: {
                // sforging: finds the itemIndex-th (0-based) definition among the first 25 with
                // the given category. With categories 1, 2, 1, index 1 of category 1 stops at k =
                // 2. It records the discovery flag in the menu, then adds delta to the count,
                // never below 0.
                int itemIndex = Draw.resolve(command[2]);
                byte category = (byte) Draw.resolve(command[1]);
                int discovered = Draw.resolve(command[3]) == 0 ? 0 : 1;
                byte delta = (byte) Draw.resolve(command[4]);
                int slot = 0;
                for (int k = 0; k < 25; k++) {
                  if (DataTables.getItemDef(k).category == category) {
                    slot++;
                    if (slot == itemIndex + 1) {
                      slot = k;
                      break;
                    }
                  }
                }
                short count = DataTables.getItemDef(slot).flags;
                ((GameCanvas) super.display).menu.discoveredFlags[category][itemIndex] = (byte) discovered;
                if (count > 0) {
                  DataTables.getItemDef(slot).flags += (byte) delta;
                  if (DataTables.getItemDef(slot).flags < 0) {
                    DataTables.getItemDef(slot).flags = 0;
                  }
                  break;
                }
                // When the count was 0, actor 1 first unequips the item if it sits in its first
                // equipment slot; the search expects actor 1 in the party.
                if (count == 0) {
                  for (int k = 0; k < actors.size(); k++) {
                    if (((Actor) actors.elementAt(k)).id == 1) {
                      member = (Actor) actors.elementAt(k);
                      break;
                    }
                  }
                  if (member.equipment[0] == DataTables.getItemDef(slot).id) {
                    member.equip(DataTables.getItemDef(slot), false);
                  }
                  DataTables.getItemDef(slot).flags += (byte) delta;
                  if (DataTables.getItemDef(slot).flags < 0) {
                    DataTables.getItemDef(slot).flags = 0;
                  }
                }
                break;
              }
              case 94:
                // hidemap: the flag and the colour are parsed as plain integers.
                mapHidden = Integer.parseInt(command[1]) == 1;
                mapHiddenColor[0] = Integer.parseInt(command[2]);
                mapHiddenColor[1] = Integer.parseInt(command[3]);
                mapHiddenColor[2] = Integer.parseInt(command[4]);
                break;
              case 95: {
                GameObject sprite = ((GameCanvas) super.display).level.findSpriteById(Draw.resolve(command[1]));
                // setani: sets priority, and a frame that is not -1 splits into action frame % 4
                // and palette index (frame / 4) * 4, so 7 gives action 3 and index 4. A frame of
                // -1 uses the priority as the palette index.
                int frame = Draw.resolve(command[2]);
                sprite.priority = (byte) Draw.resolve(command[3]);
                if (frame != -1) {
                  int action = frame % 4;
                  int paletteIndex = frame / 4 << 2;
                  sprite.setAction((byte) action);
                  sprite.setPaletteIndex((byte) paletteIndex);
                }
                else {
                  sprite.setPaletteIndex(sprite.priority);
                }
                stopAfter = false;
                break;
              }
              case 96:
                // openload: turns painting back on whatever the argument is.
                if (Draw.resolve(command[1]) == 0) {
                  super.display.setPainting(false);
                  break;
                }
                super.display.setPainting(false);
                break;
              case 97: {
                // sword: resultCode is 1 when the item's count, plus 1 if actor 1 has it in its
                // first slot, reaches the needed amount, else 0.
                int itemIndex = Draw.resolve(command[2]);
                byte category = (byte) Draw.resolve(command[1]);
                byte needed = (byte) Draw.resolve(command[3]);
                int slot = 0;
                for (int k = 0; k < 25; k++) {
                  if (DataTables.getItemDef(k).category == category) {
                    slot++;
                    if (slot == itemIndex + 1) {
                      slot = k;
                      break;
                    }
                  }
                }
                for (int k = 0; k < actors.size(); k++) {
                  if (((Actor) actors.elementAt(k)).id == 1) {
                    member = (Actor) actors.elementAt(k);
                    break;
                  }
                }
                int equipped = 0;
                if (DataTables.getItemDef(slot).id == member.equipment[0]) {
                  equipped = 1;
                }
                if (DataTables.getItemDef(slot).flags + equipped >= needed) {
                  resultCode = 1;
                  break;
                }
                resultCode = 0;
                break;
              }
              default:
                stopAfter = false;
                break;
            }
            // Commands that must wait end this call, and the rest runs on a later update.
            if (stopAfter) {
              return;
            }
          }
        }
      }
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Puts the skill in the first empty (0) slot unless the actor already knows it; a full list is
   * left unchanged. The reserve is searched as well, so an actor in both lists gets the skill in
   * both copies.
   */
  public final void learnSkill(int actorId, int flag) {
    for (int k = 0; k < actors.size(); k++) {
      Actor actor;
      if ((actor = (Actor) actors.elementAt(k)).id == actorId) {
        int m = 0;
        while (true) {
          if (m >= actor.skillIds.length || actor.skillIds[m] == (short) flag) {
            break;
          }
          if (actor.skillIds[m] == 0) {
            actor.skillIds[m] = (short) flag;
            break;
          }
          m++;
        }
        break;
      }
    }
    for (int k = 0; k < inactiveActors.size(); k++) {
      Actor actor;
      if ((actor = (Actor) inactiveActors.elementAt(k)).id == actorId) {
        for (int m = 0; m < actor.skillIds.length && actor.skillIds[m] != (short) flag; m++) {
          if (actor.skillIds[m] == 0) {
            actor.skillIds[m] = (short) flag;
            return;
          }
        }
        return;
      }
    }
  }

  /**
   * Clears the first matching skill slot of the party actor; reserve copies are untouched.
   */
  private void forgetSkill(int actorId, int flag) {
    for (int k = 0; k < actors.size(); k++) {
      Actor actor;
      if ((actor = (Actor) actors.elementAt(k)).id == actorId) {
        for (int m = 0; m < actor.skillIds.length; m++) {
          if (actor.skillIds[m] == flag) {
            actor.skillIds[m] = 0;
            return;
          }
        }
        return;
      }
    }
  }

  private void openShop(String[] args) {
    // Mode 0 opens the buy list with the listed items, each marked with nextLevel 2; any other
    // mode opens the shop in sell mode. Both end in state 2.
    if (Draw.resolve(args[1]) == 0) {
      ShopScreen.buyMode = true;
      ((GameCanvas) super.display).shop.shopItems.removeAllElements();
      for (int k = 2; k < args.length; k++) {
        ItemInfo item;
        (item = DataTables.getItemInfo(Draw.resolve(args[k]))).nextLevel = 2;
        ((GameCanvas) super.display).shop.shopItems.addElement(item);
      }
    }
    else {
      ShopScreen.buyMode = false;
    }
    setState(2);
  }

  /**
   * For every party actor: a first value of 0 or more sets stat 3 to it and revives; -1 refills
   * stat 3 from stat (2, 3) and revives. The second value works the same on stat 5, refilled from
   * stat (4, 3). Other negative values change nothing.
   */
  public final void setPartyHpMp(int first, int second) {
    for (int k = 0; k < actors.size(); k++) {
      Actor actor = (Actor) actors.elementAt(k);
      if (first >= 0) {
        actor.setStat(3, 0, first, true);
        if (first >= 0) {
          actor.dead = false;
        }
        else {
          actor.dead = true;
        }
      }
      if (first == -1) {
        actor.setStat(3, 0, actor.getStat(2, 3), true);
        actor.dead = false;
      }
      if (second >= 0) {
        actor.setStat(5, 0, second, true);
      }
      if (second == -1) {
        actor.setStat(5, 0, actor.getStat(4, 3), true);
      }
    }
  }

  private void playEffect(int effect) {
    // Effects 0 and 1 are centred on the hero's cell in screen space: cell (3, 5) with offsets
    // (-48, 0) gives (36, 132). Numbers not handled here do nothing.
    if (effect == 0 || effect == 1) {
      GameObject sprite = null;
      if (((GameCanvas) super.display).level != null) {
        sprite = ((GameCanvas) super.display).level.findSpriteById(0);
      }
      if (sprite != null) {
        effectLayer.enter(effect, ((GameCanvas) super.display).level.offsetX + sprite.cellX * 24 + 12, ((GameCanvas) super.display).level.offsetY + sprite.cellY * 24 + 12, null);
      }
    }
    if (effect == 2 || effect == 3) {
      effectLayer.enter(effect, 0, 0, null);
    }
    if (effect == 4) {
      effectLayer.enter(effect, 60, 0, null);
    }
    if (effect == 10) {
      effectLayer.enter(effect, 0, 0, null);
    }
    if (effect == 6) {
      effectLayer.enter(effect, 1, 0, null);
    }
    if (effect == 8) {
      effectLayer.enter(effect, 0, 0, null);
    }
  }

  /**
   * Loads a scene from its data file: map picture, map data, enemy ids, save flag, triggers, enter
   * script and sprites. It then builds the hero from the first party actor and swaps the loaded
   * icons. A lock is held meanwhile, and the enter script is queued ahead of the rest. Errors
   * while reading are logged and the rest of the setup still runs.
   */
  private void loadScene(int sceneId, int startX, int startY, int endX, int endY, int direction) {
    try {
      super.display.setPainting(true);
      activeLocks++;
      ((GameCanvas) super.display).level.overlayRequested = false;
      Draw.fadeStep = 0;
      Draw.fadeLevel = 0;
      Draw.openData("scene", sceneId);
      MapView map = ((GameCanvas) super.display).level;
      DataInputStream stream = Draw.stream;
      GameObject sprite;
      byte baseState;
      // The old hero's priority is carried over to the new hero.
      if ((sprite = ((GameCanvas) map.display).level.findSpriteById(0)) == null) {
        baseState = 0;
      }
      else {
        baseState = sprite.priority;
      }
      try {
        ((GameCanvas) map.display).session.animationLayer.setEffect(-1);
        if (map.sprites != null) {
          map.sprites.removeAllElements();
        }
        if (map.tileCycler != null) {
          map.tileCycler.clear();
        }
        if (map.triggers != null) {
          map.triggers.removeAllElements();
          map.triggers = null;
          map.enterScript = null;
        }
        map.extraLayer = null;
        map.overlayLayer = null;
        map.baseLayer = null;
        map.enemyIds = null;
        for (int k = 0; k < 40; k++) {
          ((GameCanvas) map.display).session.sceneData[k] = null;
        }
        System.gc();
        map.id = sceneId;
        // Collects every icon name the new scene needs, so icons not on the list can be unloaded
        // afterwards.
        Vector tempList = new Vector();
        int mapPic = stream.readUnsignedShort();
        map.dataFile = "mappic_" + mapPic;
        tempList.addElement(map.dataFile);
        Draw.openData("/mapdata", stream.readUnsignedShort());
        map.readMapData(Draw.stream);
        Draw.stream = null;
        map.enemyIds = Draw.readShortArray(stream);
        map.saveEnabled = stream.readBoolean();
        if (map.triggers != null) {
          map.triggers.removeAllElements();
          map.triggers = null;
        }
        map.triggers = new Vector();
        Draw.loadList(Draw.readUtf(stream), map.triggers);
        map.enterScript = Draw.readArray(stream);
        int spriteCount = stream.readInt();
        map.spritePositions = null;
        if (spriteCount > 0) {
          map.spritePositions = new short[spriteCount << 1];
        }
        for (int k = 0; k < spriteCount; k++) {
          // Each sprite record holds kind, name, x, y, three bytes, one skipped byte, a string, a
          // sprite picture name, a handler name, a queue, a byte and an extra list, in that order.
          byte kindByte = stream.readByte();
          String name = Draw.readUtf(stream);
          short posX = stream.readShort();
          map.spritePositions[k << 1] = posX;
          short posY = stream.readShort();
          map.spritePositions[(k << 1) + 1] = posY;
          byte pA = stream.readByte();
          byte pB = stream.readByte();
          byte pC = stream.readByte();
          stream.readByte();
          String s1 = Draw.readUtf(stream);
          tempList.addElement("sprite_" + Draw.readUtf(stream));
          BaseHandler handler = DataTables.findLayer(Draw.readUtf(stream));
          ObjectQueue queue = Draw.readQueue(stream);
          byte pD = stream.readByte();
          Object[] extra = Draw.readArray(stream);
          GameObject spr;
          (spr = new GameObject(kindByte, name, posX, posY, pA, pB, pC, s1, handler, queue, pD, extra, 24, 0)).setPixels(map.mapWidth, map.mapHeight, map.extraLayer);
          map.sprites.addElement(spr);
        }
        if (((GameCanvas) map.display).session.spriteName != null) {
          tempList.addElement(((GameCanvas) map.display).session.spriteName);
        }
        // The hero is sprite 0, named after the first party actor, so the party must not be empty.
        // It uses the stored speed, playerName and the "manual" handler.
        GameObject hero = new GameObject(0, ((Actor) ((GameCanvas) map.display).session.actors.elementAt(0)).name, startX, startY, (byte) direction, (byte) baseState, ((GameCanvas) map.display).session.heroSpeed, ((GameCanvas) map.display).session.playerName, DataTables.findLayer("manual"), null, (byte) 0, null, 24, Draw.heroHeight);
        hero.setPixels(map.mapWidth, map.mapHeight, map.extraLayer);
        hero.boundsRight = (short) endX;
        hero.boundsBottom = (short) endY;
        hero.priority = (byte) baseState;
        map.sprites.addElement(hero);
        map.focusSprite = hero;
        map.followCamera();
        stream.close();
        // Unloads icons the new scene does not list; k-- rechecks the element that shifts into the
        // freed index.
        for (int k = 0; k < map.loadedIcons.size(); k++) {
          if (tempList.indexOf(map.loadedIcons.elementAt(k)) == -1) {
            DataTables.unloadIcon((String) map.loadedIcons.elementAt(k));
            map.loadedIcons.removeElementAt(k--);
          }
        }
        System.gc();
        // Only map pictures are loaded here, as 24x24 tiles; other names are only recorded as
        // loaded.
        for (int k = 0; k < tempList.size(); k++) {
          String picName;
          if ((picName = (String) tempList.elementAt(k)).indexOf("mappic") > -1) {
            DataTables.loadIcon(picName, 24, 24);
          }
          if (map.loadedIcons.indexOf(picName) == -1) {
            map.loadedIcons.addElement(picName);
          }
        }
        tempList.removeAllElements();
        map.refreshScore();
        map.needsRedraw = true;
        map.bufferIndex = 0;
        if (map.backGraphics != null) {
          map.backGraphics[map.bufferIndex].setClip(0, 0, 240, 320);
        }
      } catch (Exception e) {
        Draw.logError("loadScene:" + e);
      }
      // Runs after the inner try, so even a partly read scene gets its enter script and its lock
      // released.
      if (((GameCanvas) super.display).level.enterScript != null) {
        queueCommands(((GameCanvas) super.display).level.enterScript, true);
      }
      noSceneShown = false;
      activeLocks--;
      idleLocked = false;
      Draw.stream = null;
      // Starts the default 4-frame pause unless one is running, so the 30-frame pause set by
      // loadGame is kept.
      if (pauseTicks == 0) {
        setPauseFrames(-1);
      }
      InputState.reset();
      System.gc();
      Thread.yield();
      return;
    } catch (Exception e) {
      Draw.logError("cmdSetScene:" + e);
      return;
    }
  }

  /**
   * Switches to screen state (an index into screens), stopping the old screen and starting the new
   * one. Except when entering or leaving the shop (2), painting is paused and the thread sleeps 30
   * ms first. The finally block always clears switching, resets input and turns painting back on.
   */
  public final void setState(int state) {
    switching = true;
    InputState.reset();
    try {
      this.nextState = state;
      if (this.nextState != 2 && currentState != 2) {
        super.display.setPainting(true);
        Thread.sleep(30L);
      }
      if (currentState != -1 && currentScene != null) {
        currentScene.stop();
      }
      currentState = state;
      currentScene = (BaseScreen) screens.elementAt(state);
      if (currentScene != null) {
        currentScene.start();
      }
      if (currentState == 4 && state == 3) {
        playEffect(10);
      }
    } catch (Exception e) {
      return;
    } finally {
      switching = false;
      InputState.reset();
      super.display.setPainting(false);
    }
  }

  /**
   * Builds a sprite from a 15-to-17-entry command: id, name, x, y, animation, priority, a byte
   * parameter, a name, a handler, an optional queue slot, height, an optional list slot and
   * optional sizes. Size defaults to 24x24. A slot of -1 or an empty slot gives null.
   */
  private boolean createSprite(String[] args) {
    try {
      int slotId = Draw.resolve(args[1]);
      String sprId = args[2];
      int posX = Draw.resolve(args[3]);
      int posY = Draw.resolve(args[4]);
      byte animIdx = (byte) Draw.resolve(args[5]);
      byte priority = (byte) Draw.resolve(args[6]);
      byte paramInt = (byte) Draw.resolve(args[7]);
      Draw.resolve(args[8]);
      String animReg = args[9];
      Draw.resolve(args[10]);
      BaseHandler layerHandler = DataTables.findLayer(args[11]);
      ObjectQueue grid;
      if (Draw.resolve(args[12]) != -1 && variableSlots[Draw.resolve(args[12])] != null) {
        grid = (ObjectQueue) variableSlots[Draw.resolve(args[12])];
      }
      else {
        grid = null;
      }
      byte heroHeight = (byte) Draw.resolve(args[13]);
      Object[] hitBox;
      if (Draw.resolve(args[14]) != -1 && variableSlots[Draw.resolve(args[14])] != null) {
        hitBox = (Object[]) variableSlots[Draw.resolve(args[14])];
      }
      else {
        hitBox = null;
      }
      int col = 24;
      int row = 24;
      // With sixteen entries, args[15] sets the last size argument; with seventeen, args[15] and
      // args[16] set both.
      if (args.length == 16 && args[15] != null) {
        col = Draw.resolve(args[15]);
      }
      if (args.length == 17 && args[16] != null) {
        row = Draw.resolve(args[15]);
        col = Draw.resolve(args[16]);
      }
      GameObject spr;
      (spr = new GameObject(slotId, sprId, posX, posY, animIdx, priority, paramInt, animReg, layerHandler, grid, heroHeight, hitBox, row, col))
          .setPixels(((GameCanvas) super.display).level.mapWidth, ((GameCanvas) super.display).level.mapHeight, ((GameCanvas) super.display).level.extraLayer);
      MapView level;
      // The sprite is added only if the map's list does not already hold an equal one.
      if ((level = ((GameCanvas) super.display).level).sprites.indexOf(spr) < 0) {
        level.sprites.addElement(spr);
      }
      // true lets the script continue at once, and it is also returned when building fails; false
      // means the sprite got a movement queue and the script waits a frame.
      if (grid == null) {
        return true;
      }
      return false;
    } catch (Exception e) {
      return true;
    }
  }

  public final void say(int speakerId, String text, String choices, boolean centered) {
    showMessage(speakerId, text, choices, centered, Draw.messageDuration);
  }

  /**
   * Opens the message box unless it is already showing, in which case only busy is set. Speaker -1
   * shows no head icon, -2 hides the cursor, and ids of 0 or more also title the box with that
   * sprite's name. busyCount rises on every open, and activeLocks only when the box is disabled;
   * update lowers the same counts when the box closes.
   */
  public final void showMessage(int speakerId, String text, String choices, boolean centered, int duration) {
    GameObject unit;
    String speaker = (unit = ((GameCanvas) super.display).level.findSpriteById(speakerId)) != null && speakerId >= 0 ? unit.name : null;
    MessageBox box = this.messageBox;
    boolean showCursor = speakerId != -2;
    if (!box.visible) {
      if (!box.enabled) {
        box.owner.activeLocks++;
      }
      box.owner.busyCount++;
      if (speakerId != -1) {
        box.iconName = "say_head" + speakerId;
      }
      box.showCursor = showCursor;
      box.title = speaker;
      box.text = text;
      box.choicesText = choices;
      box.hasBackground = centered;
      box.columnCount = 1;
      box.iconExtraWidth = 0;
      box.iconPos[0] = Draw.iconAlign[0];
      box.iconPos[1] = Draw.iconAlign[1];
      int pos = 0;
      // "$$n" is replaced by the item name (n > 0) or the sprite name (n <= 0)
      StringBuffer buffer = Draw.toBuffer(box.text);
      while (true) {
        box.text = buffer.toString();
        if ((pos = box.text.indexOf("$$", pos)) == -1) {
          break;
        }
        String token;
        if ((token = Draw.readToken(box.text, pos + 2)).length() > 0) {
          buffer.delete(pos, pos + (token.length() + 2));
          int value;
          String replacement;
          if ((value = Draw.resolve(token)) > 0) {
            replacement = DataTables.getItemInfo(value).title;
          }
          else {
            replacement = ((GameCanvas) box.owner.display).level.findSpriteById(-value).name;
          }
          buffer.insert(pos, replacement);
        }
      }
      // Centered text breaks at the first literal "\n" into two lines. indent holds the second
      // line's width when it is the narrower one, else minus the first line's width: widths 80 and
      // 50 give 50, 80 and 100 give -80.
      if (box.hasBackground) {
        int nl;
        for (nl = 0; nl < box.text.length(); nl++) {
          if (box.text.charAt(nl) == '\\' && box.text.charAt(nl + 1) == 'n') {
            box.columnCount++;
            break;
          }
        }
        if (box.columnCount > 1) {
          int secondWidth = BaseScreen.stringWidth(box.text.substring(nl + 2, box.text.length()));
          box.indent = BaseScreen.stringWidth(box.text.substring(0, nl));
          box.indent = secondWidth < box.indent ? secondWidth : -box.indent;
        }
        else {
          box.indent = BaseScreen.stringWidth(box.text);
        }
      }
      // A duration of 0 falls back to the default.
      box.duration = duration == 0 ? Draw.messageDuration : duration;
      box.pagingDone = true;
      box.visible = true;
      box.tick = 0;
      box.textStart = 0;
      box.textLength = box.text.length();
      // Centered box: text width plus 16 wide and lines*lineHeight+16 high, centered on the
      // 240x320 screen. Width 100 with lineHeight 16 gives 116x32 at (62, 144).
      if (box.hasBackground) {
        box.ready = false;
        box.boxWidth = BaseScreen.stringWidth(box.text) + 16;
        box.boxHeight = GameCanvas.lineHeight * box.columnCount + 16;
        box.boxX = (240 - box.boxWidth) / 2;
        box.boxY = (320 - box.boxHeight) / 2;
        box.textLength = box.text.length();
        if (box.owner.currentState == 3) {
        }
      }
      else if (!box.inlineMode) {
        // Bottom panel: rows of lineHeight+2 fit in the panel height minus margins, plus one row
        // when the rest still holds a line. Height 60 with lineHeight 16 gives 3 rows; height 70
        // gives 4.
        box.boxWidth = 240 - Draw.margins[0] - Draw.margins[1];
        int height = Draw.panelHeight - Draw.margins[2] - Draw.margins[3];
        box.pageLimit = (byte) (height / (GameCanvas.lineHeight + 2));
        if (height - box.pageLimit * (GameCanvas.lineHeight + 2) >= GameCanvas.lineHeight) {
          box.pageLimit++;
        }
        box.ready = true;
        box.boxHeight = Draw.panelHeight;
        box.boxX = 0;
        box.boxY = 320 - box.boxHeight;
        box.paintCount = 1;
      }
      else {
        // Inline box at the custom or default position, with lineHeight per row plus 10.
        box.ready = false;
        box.boxWidth = 236;
        box.pageLimit = (byte) (box.customRows > 0 ? box.customRows : Draw.defaultRows);
        box.boxHeight = GameCanvas.lineHeight * box.pageLimit + 10;
        box.boxX = box.customX > 0 ? box.customX : Draw.defaultX;
        box.boxY = box.customY > 0 ? box.customY : Draw.defaultY;
      }
      // Splits the choices on '|' into up to ten lines and measures the longest in characters.
      // "Yes|No" gives two choices with maxChoiceLength 3; the check on the last character adds 1
      // because length has not yet counted it.
      if (box.choicesText != null) {
        // choices are separated by '|', at most 10
        box.lines = new StringBuffer[10];
        for (int k = 0; k < 10; k++) {
          box.lines[k] = new StringBuffer();
        }
        box.choiceCount = 1;
        box.selectedChoice = 0;
        int length = 0;
        box.maxChoiceLength = 0;
        byte line = 0;
        for (int p = 0; p < box.choicesText.length(); p++) {
          if (box.choicesText.charAt(p) != '|') {
            box.lines[line].append(box.choicesText.charAt(p));
          }
          else {
            line++;
          }
          if (p >= box.choicesText.length() - 1 && box.maxChoiceLength < length + 1) {
            box.maxChoiceLength = length + 1;
          }
          if (box.choicesText.charAt(p) == '|') {
            box.choiceCount++;
            if (box.maxChoiceLength < length) {
              box.maxChoiceLength = length;
            }
            length = 0;
            if (box.choiceCount > 10) {
              break;
            }
          }
          else {
            length++;
          }
        }
        // The choice list is centred on the screen centre (120, 160), with 30 extra pixels of
        // highlight width.
        box.anchorX = 120 - box.maxChoiceLength * GameCanvas.charWidth / 2;
        box.anchorY = 160 - box.choiceCount * GameCanvas.lineHeight / 2;
        box.highlightWidth = box.maxChoiceLength * GameCanvas.charWidth + 10 + 20;
        box.highlightHeight = box.choiceCount * GameCanvas.lineHeight + 10;
      }
    }
    busy = true;
  }

  /**
   * Writes the game into record slot (1 to 5) of the "record" store; it refuses when the map
   * disallows saving unless force is set. loadGame reads the fields back in exactly this order, so
   * any change here must be mirrored there. Returns false on any failure.
   */
  public final boolean saveGame(int slot, boolean force) {
    GameObject hero = ((GameCanvas) super.display).level.findSpriteById(0);
    if (!((GameCanvas) super.display).level.saveEnabled && !force) {
      return false;
    }
    int newX = hero.cellX;
    int newY = hero.cellY;
    // a hero standing on a sprite position is saved on a free cell next to it
    if (((GameCanvas) super.display).level.spritePositions != null) {
      for (int k = 0; k < ((GameCanvas) super.display).level.spritePositions.length / 2; k++) {
        if (hero.cellX == ((GameCanvas) super.display).level.spritePositions[k << 1] && hero.cellY == ((GameCanvas) super.display).level.spritePositions[(k << 1) + 1]) {
          if (hero.cellY - 1 >= 0 && ((GameCanvas) super.display).level.extraLayer[hero.cellX + (hero.cellY - 1) * ((GameCanvas) super.display).level.mapWidth] == 0) {
            newY--;
            break;
          }
          if (hero.cellX + 1 <= ((GameCanvas) super.display).level.mapWidth - 1
              && ((GameCanvas) super.display).level.extraLayer[hero.cellX + 1 + hero.cellY * ((GameCanvas) super.display).level.mapWidth] == 0) {
            newX++;
            break;
          }
          if (hero.cellY + 1 <= ((GameCanvas) super.display).level.mapHeight - 1
              && ((GameCanvas) super.display).level.extraLayer[hero.cellX + (hero.cellY + 1) * ((GameCanvas) super.display).level.mapWidth] == 0) {
            newY++;
            break;
          }
          if (hero.cellX - 1 >= 0 && ((GameCanvas) super.display).level.extraLayer[hero.cellX - 1 + hero.cellY * ((GameCanvas) super.display).level.mapWidth] == 0) {
            newX--;
            break;
          }
        }
      }
    }
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DataOutputStream stream1 = new DataOutputStream(stream);
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("record", true);
      for (int k = 0; k < Draw.palette.length; k++) {
        stream1.writeInt(Draw.palette[k]);
      }
      DataTables.writeItems(stream1);
      DataTables.writeWeapons(stream1);
      DataTables.writeEventFlags(stream1);
      stream1.writeInt(money);
      stream1.writeInt(actors.size());
      for (int k = 0; k < actors.size(); k++) {
        Actor actor = (Actor) actors.elementAt(k);
        stream1.writeInt(actor.id);
        actor.write(stream1);
      }
      stream1.writeInt(inactiveActors.size());
      for (int k = 0; k < inactiveActors.size(); k++) {
        Actor actor = (Actor) inactiveActors.elementAt(k);
        stream1.writeInt(actor.id);
        actor.write(stream1);
      }
      stream1.writeByte(heroSpeed);
      stream1.writeInt(((GameCanvas) super.display).level.id);
      stream1.writeInt(newX);
      stream1.writeInt(newY);
      stream1.writeInt(hero.boundsRight);
      stream1.writeInt(hero.boundsBottom);
      stream1.writeInt(hero.baseState);
      stream1.writeByte(hero.priority);
      stream1.writeUTF(playerName);
      stream1.writeInt(((GameCanvas) super.display).level.scoreValue);
      stream1.writeInt(Draw.savedAt);
      stream1.writeByte(Draw.cursorX);
      stream1.writeByte(Draw.cursorY);
      stream1.writeInt(switches.length);
      for (int k = 0; k < switches.length; k++) {
        stream1.writeInt(switches[k]);
      }
      ((GameCanvas) super.display).session.animationLayer.save(stream1);
      stream1.writeBoolean(((GameCanvas) super.display).level.cornerMarksRequested);
      stream1.writeByte(((GameCanvas) super.display).level.cornerMarkTileCount);
      stream1.writeInt(saveSlot);
      stream1.writeBoolean(skipFlag0);
      stream1.writeBoolean(skipFlag1);
      stream1.writeBoolean(skipFlag2);
      stream1.writeInt(levelLimits.length);
      for (int k = 0; k < levelLimits.length; k++) {
        stream1.writeInt(levelLimits[k]);
      }
      stream1.writeInt(levelIndex);
      stream1.writeInt(pendingValue);
      stream1.writeBoolean(showHud);
      for (int k = 0; k < slotLevels.length; k++) {
        stream1.writeByte(slotLevels[k]);
      }
      for (int k = 0; k < counters.length; k++) {
        stream1.writeShort(counters[k]);
      }
      for (int k = 0; k < ((GameCanvas) super.display).menu.discoveredFlags.length; k++) {
        for (int m = 0; m < ((GameCanvas) super.display).menu.discoveredFlags[0].length; m++) {
          stream1.writeByte(((GameCanvas) super.display).menu.discoveredFlags[k][m]);
        }
      }
      byte[] bs = stream.toByteArray();
      // The first save creates all five records, with a 4-byte placeholder in the others; later
      // saves overwrite the slot.
      if (store.getNumRecords() > 2) {
        store.setRecord(slot, bs, 0, bs.length);
      }
      else {
        // first save: create all five records, the others empty
        for (int k = 1; k < 6; k++) {
          if (k == slot) {
            store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
          }
          else {
            store.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
          }
        }
      }
      stream.close();
      store.closeRecordStore();
    } catch (Exception e) {
      try {
        store.closeRecordStore();
      } catch (Exception e1) {
      }
      return false;
    }
    return true;
  }

  /**
   * Restores a slot written by saveGame, in the same field order, then reloads the saved scene.
   * Saved actor lists replace the current ones only when the saved count is above zero. On failure
   * it closes the store, zeroes the score and returns false, and fields read before the failure
   * stay changed.
   */
  public final boolean loadGame(int slot) {
    Draw.smsStatusRecord(false);
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("record", false);
      ByteArrayInputStream stream;
      // A record of 4 bytes or fewer is an empty placeholder, so there is nothing to load.
      if ((stream = new ByteArrayInputStream(store.getRecord(slot))).available() <= 4) {
        store.closeRecordStore();
        return false;
      }
      DataInputStream stream1 = new DataInputStream(stream);
      for (int k = 0; k < Draw.palette.length; k++) {
        Draw.palette[k] = stream1.readInt();
      }
      DataTables.readItems(stream1);
      DataTables.readWeapons(stream1);
      DataTables.readEventFlags(stream1);
      money = stream1.readInt();
      int readInt;
      if ((readInt = stream1.readInt()) > 0) {
        actors.removeAllElements();
        for (int k = 0; k < readInt; k++) {
          Actor actor;
          (actor = new Actor(stream1.readInt(), false)).read(stream1);
          actors.addElement(actor);
        }
      }
      int readInt1;
      if ((readInt1 = stream1.readInt()) > 0) {
        inactiveActors.removeAllElements();
        for (int k = 0; k < readInt1; k++) {
          Actor actor;
          (actor = new Actor(stream1.readInt(), false)).read(stream1);
          inactiveActors.addElement(actor);
        }
      }
      heroSpeed = stream1.readByte();
      int readInt2 = stream1.readInt();
      int readInt3 = stream1.readInt();
      int readInt4 = stream1.readInt();
      int readInt5 = stream1.readInt();
      int readInt6 = stream1.readInt();
      int readInt7 = stream1.readInt();
      byte readByte = stream1.readByte();
      playerName = stream1.readUTF();
      int readInt8 = stream1.readInt();
      Draw.savedAt = stream1.readInt();
      Draw.cursorX = stream1.readByte();
      Draw.cursorY = stream1.readByte();
      int readInt9 = stream1.readInt();
      if (switches.length != readInt9) {
        switches = null;
        switches = new int[readInt9];
      }
      for (int k = 0; k < readInt9; k++) {
        switches[k] = stream1.readInt();
      }
      int[] effectState = animationLayer.load(stream1);
      // Corner marks are restored through setMask, which also loads or unloads their icon.
      setMask(stream1.readBoolean(), stream1.readByte());
      saveSlot = stream1.readInt();
      skipFlag0 = stream1.readBoolean();
      skipFlag1 = stream1.readBoolean();
      skipFlag2 = stream1.readBoolean();
      int readInt10 = stream1.readInt();
      levelLimits = null;
      levelLimits = new int[readInt10];
      for (int k = 0; k < readInt10; k++) {
        levelLimits[k] = stream1.readInt();
      }
      levelIndex = stream1.readInt();
      pendingValue = stream1.readInt();
      showHud = stream1.readBoolean();
      for (int k = 0; k < slotLevels.length; k++) {
        slotLevels[k] = stream1.readByte();
      }
      for (int k = 0; k < counters.length; k++) {
        counters[k] = stream1.readShort();
      }
      for (int k = 0; k < ((GameCanvas) super.display).menu.discoveredFlags.length; k++) {
        for (int m = 0; m < ((GameCanvas) super.display).menu.discoveredFlags[0].length; m++) {
          ((GameCanvas) super.display).menu.discoveredFlags[k][m] = stream1.readByte();
        }
      }
      stream.close();
      store.closeRecordStore();
      // Set before loadScene so that any "scene" command in the map's enter script, queued inside
      // loadScene before it clears the flag, gets no transition effect.
      noSceneShown = true;
      // The 30-frame pause is set before the load, so loadScene keeps it instead of its default.
      setPauseFrames(30);
      loadScene(readInt2, readInt3, readInt4, readInt5, readInt6, readInt7);
      ((GameCanvas) super.display).level.findSpriteById(0).priority = readByte;
      setState(4);
      ((GameCanvas) super.display).level.scoreValue = readInt8;
      // A saved kind 3 effect is rebuilt from entries 2 and 4 of the returned state.
      if (effectState != null) {
        animationLayer.addEffect(3, 2147483646, effectState[2], effectState[4], null);
      }
      return true;
    } catch (Exception e) {
      try {
        store.closeRecordStore();
      } catch (Exception e1) {
      }
      ((GameCanvas) super.display).level.scoreValue = 0;
      Draw.logError("load game=" + e);
      return false;
    }
  }

  /**
   * Gives a sprite with extra data an override state, one at a time: inAction stays set until
   * update next runs queued commands. Sprites without extra data leave the guard clear.
   */
  public final void triggerSprite(int spriteId, int state) {
    if (!inAction) {
      inAction = true;
      GameObject sprite;
      if ((sprite = ((GameCanvas) super.display).level.findSpriteById(spriteId)) != null && sprite.extraData != null && sprite.extraData.length > 0) {
        sprite.setOverrideState((int) (byte) state);
        return;
      }
      inAction = false;
    }
  }

  public final void refreshScene() {
    ((GameCanvas) super.display).level.refreshScore();
  }

  /**
   * Finds the first trigger with a point at (column, row) and appends its script. When the command
   * then at the queue head is a false "if", that block is skipped and the result is false.
   * Otherwise input is reset and the result is true.
   */
  public final boolean runEventAt(int column, int row) {
    MapView map = ((GameCanvas) super.display).level;
    Object[] script = null;
    if (map.triggers != null) {
      search:
      for (int k = 0; k < map.triggers.size(); k++) {
        ObjectPair trigger = (ObjectPair) map.triggers.elementAt(k);
        for (int m = 0; m < trigger.first.length; m++) {
          short[] point;
          if ((point = (short[]) trigger.first[m])[0] == column && point[1] == row) {
            script = trigger.second;
            break search;
          }
        }
      }
    }
    if (script != null) {
      queueCommands(script, false);
      String[] command;
      if ((command = (String[]) commandQueue.peek()) != null) {
        if (command[0].equals("if") && skipIfBlock(command, true)) {
          return false;
        }
        InputState.reset();
        return true;
      }
    }
    return false;
  }

  /**
   * Per-frame logic, in this order: billing, the SMS pager, clamping money, the fade picture,
   * waiting on animation, running scripts, sprite flags, shaking, the current screen, animation
   * effects, transitions and the message box. Exceptions end the frame silently.
   */
  public final void update() {
    try {
      if (waitingInput) {
        String[] state;
        if ((state = billing.pollState()) != null && state[0] != null) {
          int result;
          // Billing results 2 (success) and 3 (failure) release the lock and busy count and
          // unpause the display; a success also sets resultCode 1 and, if marked, stores the
          // purchase. Other results keep waiting.
          switch (result = Draw.resolve(state[0])) {
            case 2:
            case 3:
              waitingInput = false;
              activeLocks--;
              busyCount--;
              if (result == 2) {
                resultCode = 1;
                if (purchased) {
                  Draw.smsStatus[billingIndex] = 1;
                  Draw.smsStatusRecord(true);
                }
              }
              else {
                resultCode = 0;
              }
              super.display.setPaused(false);
              return;
            default:
              return;
          }
        }
        return;
      }
      if (Draw.smsPending) {
        // Opens the limit pager with the override text, the smsMax property or a built-in text,
        // and returns so nothing else moves on that frame.
        Draw.smsPending = false;
        dialog = new TextPager();
        String msg;
        if (Draw.smsOverride != null) {
          msg = Draw.smsOverride;
        }
        else if ((msg = Midlet.getProperty("smsMax")) == null) {
          msg = "缺少提示信息";
        }
        dialog.setText(msg, 2, 4, 235, 320 - GameCanvas.lineHeight - 4 - 4, Draw.highlightColor, 20);
        return;
      }
      // Money is kept within 0 to 9999999.
      if (money > 9999999) {
        money = 9999999;
      }
      if (money < 0) {
        money = 0;
      }
      // At stage 3 the whole update is frozen until keyPressed clears the fade picture.
      if (fadeStage >= 3) {
        return;
      }
      if (fadeStage == 2) {
        fadeStage = 3;
      }
      if (fadeStage == 1) {
        fadeImage = Draw.readImage("/system/30.png");
        fadeStage = 2;
      }
      if (pendingLoop) {
        if (((GameCanvas) super.display).level.findSpriteById(waitTarget).animationDone) {
          pendingLoop = false;
          activeLocks--;
        }
      }
      busy = activeLocks > 0;
      // idleFrames counts down even while locks are held, so a wait can run out during a lock.
      if (idleFrames > 0) {
        idleFrames--;
      }
      if (!busy && idleFrames == 0) {
        if (this.commandQueue.items.size > 0) {
          inAction = false;
          runScript();
        }
        // Once every command has run and the box is hidden, the message background stops being
        // drawn.
        if (hadCommands && this.messageBox.ready && this.commandQueue.items.size <= 0 && this.messageBox.isHidden()) {
          this.messageBox.ready = false;
        }
      }
      if (busyCount > 0 && !idleLocked) {
        ((GameCanvas) super.display).level.setAllSpriteFlags(false);
        idleLocked = true;
      }
      if (busyCount == 0 && idleLocked) {
        ((GameCanvas) super.display).level.setAllSpriteFlags(true);
        idleLocked = false;
      }
      if (shaking) {
        shakeX = Draw.shakeOffset();
        shakeY = Draw.shakeOffset();
      }
      if (currentState != -1 && !switching && currentScene != null) {
        currentScene.update();
      }
      AnimationLayer layer;
      if (!(layer = this.animationLayer).paused) {
        for (int k = 0; k < layer.effects.size(); k++) {
          layer.currentEffect = (AnimationEffect) layer.effects.elementAt(k);
          AnimationEffect effect = layer.currentEffect;
          switch (effect.kind) {
            case 2:
              // Kind 2 slide: it moves every params[6]+1 frames by params[8]. Directions 0 and 2
              // grow params[5] up to the params[7] limit, and 1 and 3 shrink it to 0. On arrival
              // the direction becomes 255 and one lock and one busy count are released.
              if (effect.counter++ >= effect.params[6]) {
                effect.counter = 0;
                if (effect.params[2] != 255) {
                  switch (effect.params[2]) {
                    case 0:
                    case 2: {
                      int size;
                      if (effect.params[2] == 0) {
                        size = effect.params[4];
                      }
                      else {
                        size = effect.params[3];
                      }
                      if (effect.params[5] + effect.params[8] + size <= effect.params[7]) {
                        effect.params[5] += effect.params[8];
                        break;
                      }
                      effect.params[5] = effect.params[7] - effect.params[3];
                      effect.params[2] = 255;
                      break;
                    }
                    case 1:
                    case 3:
                      if (effect.params[5] - effect.params[8] > 0) {
                        effect.params[5] -= effect.params[8];
                        break;
                      }
                      effect.params[5] = 0;
                      effect.params[2] = 255;
                      break;
                    default:
                      break;
                  }
                  if (effect.params[2] == 255) {
                    ((GameCanvas) layer.display).session.activeLocks--;
                    ((GameCanvas) layer.display).session.busyCount--;
                  }
                }
              }
              break;
            case 4:
              // Kind 4 spawns a particle at a random x with a chance of params[1] in 1000 per
              // frame while there are no more than params[0].
              if (Draw.random(1000) < effect.params[1] && layer.particles.size() <= effect.params[0]) {
                layer.particles.addElement(new Cell(Draw.random(240), Draw.randomRange(1, 4), Draw.random(3)));
              }
              break;
            default:
              break;
          }
        }
      }
      effectLayer.update();
      MessageBox box;
      if ((box = this.messageBox).visible) {
        // Input is handled only while pagingDone is false. A centered box closes after duration
        // ticks. Otherwise the first confirm press shows the whole page and the next one moves on
        // or closes the box; keys 0 and 2 move the choice with wrap-around, so up from 0 of 3
        // gives 2.
        if (!box.pagingDone) {
          boolean close = false;
          if (box.hasBackground) {
            if (++box.tick > box.duration) {
              close = true;
            }
          }
          else {
            if (InputState.isPressed(4, false) || InputState.isPressed(5, false)) {
              box.pagingDone = true;
              if (box.paintCount < box.textLength) {
                box.paintCount = box.textLength;
              }
              else {
                box.textStart = box.textLength - 1;
                box.paintCount = 0;
                if (box.textLength >= box.text.length()) {
                  close = true;
                }
              }
            }
            if (box.choicesText != null) {
              if (InputState.isPressed(0, true) && --box.selectedChoice < 0) {
                box.selectedChoice = box.choiceCount - 1;
              }
              if (InputState.isPressed(2, true) && ++box.selectedChoice >= box.choiceCount) {
                box.selectedChoice = 0;
              }
            }
            InputState.reset();
          }
          // Closing stores the chosen index in resultCode and lowers the same counts that
          // showMessage raised.
          if (close) {
            if (box.choicesText != null) {
              box.owner.resultCode = box.selectedChoice;
              box.lines = null;
            }
            box.visible = false;
            box.iconName = null;
            if (!box.enabled) {
              box.owner.activeLocks--;
            }
            box.owner.busyCount--;
          }
        }
        else {
          box.tick = 0;
        }
        box.frameCount++;
      }
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Sends a key to the first handler that claims it: billing, the pause, the SMS pager (MIDP
   * UP/DOWN scroll, key -7 closes), a skippable kind 1 effect, the fade picture, and finally the
   * current screen. The screen that gets the press is remembered for the release.
   */
  public final void keyPressed(int keyCode) {
    if (waitingInput) {
      billing.handleKey(gameAction(keyCode));
      InputState.reset();
      return;
    }
    if (pauseTicks >= 1) {
      return;
    }
    if (dialog != null) {
      int action;
      if ((action = gameAction(keyCode)) == 1) {
        dialog.scroll(true);
      }
      else if (action == 6) {
        dialog.scroll(false);
      }
      else if (keyCode == -7) {
        dialog = null;
      }
      InputState.reset();
      return;
    }
    int action;
    if (animationLayer.currentEffect != null && animationLayer.currentEffect.kind == 1 && ((action = gameAction(keyCode)) == -6 || action == 8)) {
      animationLayer.setEffect(-1);
    }
    // Any key ends the frozen fade picture and releases its lock.
    if (fadeStage >= 3) {
      fadeStage = 0;
      fadeImage = null;
      activeLocks--;
      return;
    }
    if (fadeStage >= 2) {
      return;
    }
    if (currentState != -1 && !switching && currentScene != null) {
      InputState.reset();
      InputState.record(true, gameAction(keyCode), keyCode);
      keyScene = currentScene;
      currentScene.keyPressed(keyCode);
    }
  }

  /**
   * A release reaches the screen only if that same screen got the press, so a release after a
   * screen switch is dropped.
   */
  public final void keyReleased(int keyCode) {
    BaseScreen pressedScene = keyScene;
    keyScene = null;
    if (pauseTicks >= 1) {
      return;
    }
    if (dialog != null) {
      return;
    }
    if (fadeStage >= 2) {
      return;
    }
    if (currentState != -1 && !switching && currentScene != null && currentScene == pressedScene) {
      InputState.reset();
      InputState.record(false, gameAction(keyCode), keyCode);
      currentScene.keyReleased(keyCode);
    }
  }

  /**
   * Taps on the back or menu area act as presses of keys -7 and -6; other taps go to the current
   * screen.
   */
  public final void pointerPressed(int x, int y) {
    if (pauseTicks >= 1) {
      return;
    }
    if (Draw.hitBack(x, y)) {
      InputState.record(true, -7, -7);
      keyPressed(-7);
      return;
    }
    if (Draw.hitMenu(x, y)) {
      InputState.record(true, -6, -6);
      keyPressed(-6);
      return;
    }
    if (currentState != -1 && !switching && currentScene != null) {
      currentScene.pointerPressed(x, y);
    }
  }

  public final void pointerReleased(int x, int y) {
    if (pauseTicks >= 1) {
      return;
    }
    InputState.reset();
    if (currentState != -1 && !switching && currentScene != null) {
      currentScene.pointerReleased(x, y);
    }
  }

  public final void hideNotify() {
    InputState.reset();
  }

  public final void showNotify() {
    if (((GameCanvas) super.display).level != null) {
      ((GameCanvas) super.display).level.needsRedraw = true;
    }
    InputState.reset();
  }

  /**
   * Draws the frame: while pausing it only counts skipped frames. Otherwise it draws the SMS
   * pager, or the shaken screen with map-only effects, transitions, the message box and the fade
   * picture. textBox in state 4 and the billing screen go on top.
   */
  public final void paint(Graphics graphics) {
    if (pauseTicks >= 1) {
      pauseTicks++;
      if (pauseTicks >= pauseLength) {
        pauseTicks = 0;
      }
      return;
    }
    if (this.dialog != null) {
      graphics.setClip(0, 0, 240, 320);
      Draw.fillPanel(graphics, 0, 0, 238, 318, Draw.palette[1] | 0xFF000000);
      this.dialog.paint(graphics);
      int y = 320 - GameCanvas.lineHeight - 4;
      Draw.drawPanel(graphics, 240 - (GameCanvas.charWidth << 1) - 4, y, (GameCanvas.charWidth << 1) + 4, GameCanvas.lineHeight + 4, Draw.palette);
      graphics.setColor(Draw.highlightColor);
      BaseScreen.drawString(graphics, "返回", 240 - (GameCanvas.charWidth << 1) - 2, y + 2, 20);
    }
    else {
      graphics.setClip(0, 0, 240, 320);
      // Screens 1 and 3 are never shaken; the translation is undone after painting so the overlays
      // stay fixed.
      if (shaking && currentState != 1 && currentState != 3) {
        graphics.translate(shakeX, shakeY);
      }
      if (currentState != -1 && !switching && currentScene != null) {
        currentScene.paint(graphics);
      }
      if (shaking) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      }
      if (currentScene == ((GameCanvas) super.display).level) {
        graphics.setClip(0, 0, 240, 320);
        AnimationLayer layer = this.animationLayer;
        if (!layer.paused) {
          try {
            for (int k = 0; k < layer.effects.size(); k++) {
              layer.currentEffect = (AnimationEffect) layer.effects.elementAt(k);
              AnimationEffect effect = layer.currentEffect;
              switch (effect.kind) {
                case 1:
                  if (effect.image != null) {
                    effect.image.draw(graphics, effect.params[0], effect.params[1]);
                    if (effect.params[2] != -1) {
                      // wavy redraw of a region of the effect image, one line at a time
                      EaseTable ease = layer.easeTable;
                      Image image = effect.image.image;
                      int srcX = effect.params[2];
                      int srcY = effect.params[3];
                      int width = effect.params[4];
                      int height = effect.params[5];
                      int x = effect.params[6];
                      int y = effect.params[7];
                      if (srcX >= 0 && srcY >= 0 && width >= 0 && height >= 0
                          && srcX + width <= image.getWidth() && srcY + height <= image.getHeight()) {
                        // Redraws a region line by line with a wave. A 40-step index over a
                        // mirrored quarter table gives a sine-like offset, scaled by line and
                        // region height and clamped inside the region. A region outside the image
                        // throws, and the catch below logs it.
                        int step = height >> 3;
                        ease.seed += 1L;
                        for (int line = 0; line < height; line++) {
                          int amp = step * (line + 20);
                          long phase = step * (height - line) / (line + 1) + ease.seed << 6;
                          int idx;
                          if ((idx = (int) (phase % 360L / 9L)) < 0) {
                            idx += 39;
                          }
                          int offset = amp * (idx < 10 ? ease.easeTable[idx]
                              : idx < 20 ? ease.easeTable[19 - idx]
                              : idx < 30 ? -ease.easeTable[idx - 20] : -ease.easeTable[39 - idx]) / height * 3
                              >> 13;
                          if (line + offset < 0) {
                            offset = -line;
                          }
                          else if (line + offset >= height) {
                            offset = height - line - 1;
                          }
                          graphics.setClip(x, y + line, width, 1);
                          graphics.drawImage(image, x - srcX, y - srcY - offset, 20);
                        }
                        break;
                      }
                      throw new IllegalArgumentException();
                    }
                  }
                  break;
                case 2:
                  if (effect.image != null) {
                    int offsetX = 0;
                    int offsetY = 0;
                    if (effect.params[2] != 0 && effect.params[2] != 1) {
                      offsetX = effect.params[5];
                    }
                    else {
                      offsetY = effect.params[5];
                    }
                    Arrows.drawRegion(graphics, effect.image.image, effect.params[0], effect.params[1], offsetX, offsetY, effect.params[3],
                        effect.params[4], 0);
                  }
                  break;
                case 3:
                  // Kind 3 draws params[2] random white streaks each frame. When params[4] is
                  // nonzero, a five-step flash starts once the counter reaches params[0], flashing
                  // on steps 0, 3 and 4, and the next delay is random(params[4])+20.
                  if (effect.params[4] != 0) {
                    if (effect.counter >= effect.params[0] && effect.params[1] < 5) {
                      graphics.setColor(255, 255, 255);
                      if (effect.params[1] >= 0 && effect.params[1] < 1
                          || effect.params[1] >= 3 && effect.params[1] <= 4) {
                        graphics.setClip(0, 0, 240, 320);
                        Arrows.flash(graphics, 0, 12);
                      }
                      effect.params[1]++;
                    }
                    effect.counter++;
                    if (effect.params[1] >= 5) {
                      effect.counter = 0;
                      effect.params[1] = 0;
                      effect.params[0] = Draw.random(effect.params[4]) + 20;
                    }
                  }
                  graphics.setClip(0, 0, 240, 320);
                  graphics.setColor(255, 255, 255);
                  for (int m = 0; m < effect.params[2]; m++) {
                    int rx = Draw.random(240);
                    int ry = Draw.random(320);
                    graphics.drawLine(rx, ry, rx - 5, ry + 15);
                  }
                  break;
                case 4: {
                  graphics.setColor(16777215);
                  GameObject hero = ((GameCanvas) layer.display).level.findSpriteById(0);
                  for (int m = 0; m < layer.particles.size(); m++) {
                    // Particles move with the hero's scroll only while the map is not at an edge,
                    // fall by their speed and drift at random. They are drawn from an 8-pixel-wide
                    // strip at frame*8 and removed once below the screen.
                    if (((GameCanvas) layer.display).level.offsetX > 0
                        && ((GameCanvas) layer.display).level.offsetX < ((GameCanvas) layer.display).level.mapWidth * 24 - 240) {
                      ((Cell) layer.particles.elementAt(m)).x -= hero.hotspotX;
                    }
                    if (((GameCanvas) layer.display).level.offsetY > 0
                        && ((GameCanvas) layer.display).level.offsetY < ((GameCanvas) layer.display).level.mapHeight * 24 - 320) {
                      ((Cell) layer.particles.elementAt(m)).y -= hero.hotspotY;
                    }
                    ((Cell) layer.particles.elementAt(m)).y += ((Cell) layer.particles.elementAt(m)).speed;
                    if (Draw.random(100) < 10) {
                      ((Cell) layer.particles.elementAt(m)).x += Draw.random(3);
                    }
                    graphics.setClip(((Cell) layer.particles.elementAt(m)).x, ((Cell) layer.particles.elementAt(m)).y,
                        8, 8);
                    graphics.drawImage(layer.particleImage,
                        ((Cell) layer.particles.elementAt(m)).x - (((Cell) layer.particles.elementAt(m)).frame << 3),
                        ((Cell) layer.particles.elementAt(m)).y, 20);
                    if (((Cell) layer.particles.elementAt(m)).y > 320) {
                      layer.particles.removeElementAt(m);
                      m--;
                    }
                  }
                  graphics.setClip(0, 0, 240, 320);
                  break;
                }
                default:
                  break;
              }
            }
          } catch (Exception e) {
            Draw.logError("Extends:" + e);
          }
        }
      }
      effectLayer.draw(graphics);
      // The panel image is drawn behind the box only while consecutive lines keep messageBox.ready
      // set.
      if (messageBox.ready) {
        graphics.drawImage(messageBackground, messageBox.boxX, messageBox.boxY, 20);
      }
      messageBox.paint(graphics);
      if (fadeStage >= 2) {
        graphics.drawImage(fadeImage, (240 - fadeImage.getWidth()) / 2, (320 - fadeImage.getHeight()) / 2, 20);
      }
    }
    if (textBox != null && currentState == 4 && this.dialog == null) {
      graphics.setClip(0, 0, 240, 320);
      textBox.paint(graphics);
    }
    if (waitingInput) {
      this.billing.paint(graphics);
    }
  }

  /**
   * Draws the loading screen and returns true when a loading mode and panel exist; otherwise it
   * returns false and draws nothing. A positive mode also draws the loading text. The tip is laid
   * out one character at a time, wrapping at the screen width from y 160. The panel cycles frame
   * blinkPhase % |mode|.
   */
  public final boolean paintOverlay(Graphics g) {
    g.setClip(0, 0, 240, 320);
    if (Draw.loadingMode != 0 && Draw.loadingPanel != null) {
      int frames = Draw.loadingMode;
      int x = (240 - BaseScreen.stringWidth("读取中")) / 2;
      int y = (320 - GameCanvas.lineHeight) / 2;
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(255, 255, 255);
      if (frames > 0) {
        g.drawString("读取中", x + 4, y + 4, 20);
      }
      else {
        Draw.loadingPanel.getWidth();
        frames = -frames;
      }
      if (loadingTips[tipIndex] != null) {
        g.setColor(16777215);
        int tx = 0;
        int ty = 160;
        short cw = GameCanvas.charWidth;
        short lh = GameCanvas.lineHeight;
        for (int k = 0; k < loadingTips[tipIndex].length(); k++) {
          g.drawChar(loadingTips[tipIndex].charAt(k), tx + 2, ty + 2, 0);
          if ((tx += cw) > 240 - cw) {
            tx = 0;
            ty += lh;
          }
        }
      }
      Draw.loadingPanel.drawFrame(g, blinkPhase % frames, 240 - Draw.loadingPanel.getWidth(), 320 - Draw.loadingPanel.getHeight());
      blinkPhase++;
      if (blinkPhase > 127) {
        blinkPhase = 0;
      }
      return true;
    }
    return false;
  }

  /**
   * Raises an actor to level (-1 means one level up), ignoring lower targets and reviving it.
   * tryLevelUp runs once per missing level with the current stat 1 value, so target 8 from level 5
   * makes three calls, each stopping at the caps. Stats 3 and 5 are then refilled from (2, 3) and
   * (4, 3).
   */
  private void levelUpTo(Actor actor, int level) {
    if (level == -1) {
      level = actor.getStat(0, 0) + 1;
    }
    if (level < actor.getStat(0, 0)) {
      return;
    }
    int stat = actor.getStat(1, 0);
    int diff = level - actor.getStat(0, 0);
    if (actor.dead) {
      actor.dead = false;
    }
    for (int k = 0; k < diff; k++) {
      tryLevelUp(actor, stat);
    }
    actor.setStat(3, 0, actor.getStat(2, 3), true);
    actor.setStat(5, 0, actor.getStat(4, 3), true);
  }

  /**
   * Gains one level unless the global cap or the current ceiling is reached; in that case stat 1
   * is zeroed and false returned. Growth values come from the actor's kind, with stat table
   * entries (kindIndex-1)*4 to +3, so kind 2 uses 4 to 7.
   */
  public final boolean tryLevelUp(Actor actor, int experience) {
    if (actor.getStat(0, 0) >= Draw.levelCap) {
      actor.setStat(1, 0, 0, true);
      return false;
    }
    if (actor.getStat(0, 0) >= levelLimits[levelIndex]) {
      actor.setStat(1, 0, 0, true);
      return false;
    }
    actor.setStat(0, 0, 1, false);
    actor.setStat(1, 0, Math.abs(experience), true);
    actor.setStat(2, 3, Draw.levelGrowth[actor.kindIndex][0], false);
    actor.setStat(4, 3, Draw.levelGrowth[actor.kindIndex][1], false);
    actor.setStat(6, 0, Draw.statTable[actor.kindIndex - 1 << 2], false);
    actor.setStat(7, 0, Draw.statTable[(actor.kindIndex - 1 << 2) + 1], false);
    actor.setStat(8, 0, Draw.statTable[(actor.kindIndex - 1 << 2) + 2], false);
    actor.setStat(9, 0, Draw.statTable[(actor.kindIndex - 1 << 2) + 3], false);
    // Each reward is {id, type, level, actor id}: type 0 teaches a skill and type 1 gives an item,
    // each with an "info" message. Messages are queued ahead, so a later reward's message shows
    // before an earlier one.
    for (int k = 0; k < Draw.levelRewards.size(); k++) {
      int[] trig;
      if ((trig = (int[]) Draw.levelRewards.elementAt(k)) != null && actor.getStat(0, 0) == trig[2] && actor.id == trig[3]) {
        String itemTitle = DataTables.getItemInfo(trig[0]).title;
        switch (trig[1]) {
          case 0:
            queueCommands(new String[]{
              "info", actor.name + Draw.messages[4] + "\\n" + itemTitle
            }, true);
            learnSkill(actor.id, trig[0]);
            break;
          case 1:
            queueCommands(new String[]{
              "info", actor.name + Draw.messages[5] + "\\n" + itemTitle
            }, true);
            DataTables.addItem(trig[0], 1);
            break;
          default:
            break;
        }
      }
    }
    return true;
  }

  /**
   * Starts a pause of frames paints, -1 meaning the default 4.
   */
  public final void setPauseFrames(int frames) {
    if (frames == -1) {
      this.pauseLength = 4;
    }
    else {
      this.pauseLength = frames;
    }
    pauseTicks = 1;
  }

  /**
   * Turns the map's corner marks on with a tile margin and loads their icon, or turns them off and
   * unloads it.
   */
  private void setMask(boolean show, int margin) {
    ((GameCanvas) super.display).level.cornerMarksRequested = show;
    if (show) {
      ((GameCanvas) super.display).level.cornerMarkTileCount = margin;
      DataTables.preload("system_28");
      ((GameCanvas) super.display).level.cornerTiles = DataTables.getIcon("system_28");
      return;
    }
    DataTables.unloadIcon("system_28");
  }

  /**
   * Once the SMS count reaches the limit, returns the intro text for Draw.smsIntro or the SMS-Tips
   * property, or null when missing; below the limit it returns null.
   */
  private String nextSmsText() {
    if (Draw.smsCount >= Draw.smsMaxCount) {
      if (Draw.smsIntro != -1) {
        smsText = Midlet.getProperty("SMS-Intro" + Draw.smsIntro);
      }
      else {
        smsText = Midlet.getProperty("SMS-Tips");
      }
      if (smsText == null) {
        return null;
      }
      return Draw.toBuffer(smsText).toString();
    }
    return null;
  }

  /**
   * Unloads one head image and its first listed id, or with -1 unloads every listed head and
   * empties the list.
   */
  private void removeSayHead(int headId) {
    if (headId != -1) {
      DataTables.unloadIcon("say_head" + headId);
      for (int k = 0; k < recentSprites.count; k++) {
        if (recentSprites.values[k] == headId) {
          recentSprites.removeAt(k);
          return;
        }
      }
      return;
    }
    for (int k = 0; k < recentSprites.count; k++) {
      DataTables.unloadIcon("say_head" + recentSprites.values[k]);
    }
    recentSprites.clear();
  }

  public final void requestPause() {
    resultCode = 1;
  }

  /**
   * Starts an SMS purchase. resultCode is 0 when SMS is off and 3 while pending. An unpaid id
   * needs its billing code property, and a missing one queues an error line. With the code
   * present, the billing screen opens, the display pauses, a lock and busy count are taken and
   * false is returned; update finishes the purchase.
   */
  public final boolean smsCommand(String[] args) {
    resultCode = 0;
    if (!Draw.smsEnabled) {
      return true;
    }
    resultCode = 3;
    int smsId = Draw.resolve(args[1]);
    if (Draw.smsStatus[smsId] == 0) {
      String smsCode;
      if ((smsCode = Midlet.getProperty("SMS-Billing-Code" + smsId)) == null) {
        resultCode = 0;
        queueCommands(new String[]{
          "say", "-1", "缺少短信字段：" + smsId + "号。"
        }, true);
        return true;
      }
      Draw.setSmsCode(smsCode);
      activeLocks++;
      busyCount++;
      waitingInput = true;
      super.display.setPaused(true);
      billingIndex = smsId;
      if (args.length >= 4) {
        if (Draw.resolve(args[3]) == 1) {
          purchased = true;
        }
        else {
          purchased = false;
        }
      }
      boolean confirm = false;
      if (args.length >= 5) {
        confirm = Integer.parseInt(args[4]) == 1;
      }
      billing.init(Draw.resolve(Draw.cpid), smsId, Draw.smsItemName, confirm, Draw.smsMaxCount != -1 && Draw.smsCount >= Draw.smsMaxCount);
      return false;
    }
    if (resultCode == 0 && Draw.resolve(args[2]) == 0) {
      queueCommands(new String[]{
        "reset"
      }, true);
      String text;
      if ((text = Midlet.getProperty("SMS-Faile")) == null) {
        queueCommands(new String[]{
          "say", "-1", "发送短信失败,无法继续游戏，游戏将退出。"
        }, true);
      }
      else {
        queueCommands(new String[]{
          "say", "-1", text
        }, true);
      }
    }
    return true;
  }

  /**
   * Reads a bundled resource as UTF-8 text with every CR and LF byte removed; a missing resource
   * or read error gives null.
   */
  private String readTextResource(String resId) {
    String result = null;
    InputStream is;
    try {
      is = getClass().getResourceAsStream(resId);
    } catch (Exception e) {
      is = null;
    }
    if (is != null) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
        int b;
        while ((b = is.read()) != -1) {
          if (b != '\r' && b != '\n') {
            baos.write(b);
          }
        }
        byte[] bytes = baos.toByteArray();
        result = new String(bytes, "UTF-8");
        is.close();
        baos.close();
      } catch (Exception e) {
      }
    }
    return result;
  }
}

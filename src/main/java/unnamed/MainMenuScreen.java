/*
 * Runs the in-game pause menu: a status panel for one party member, a list read from application
 * properties, a weapon catalogue with refining, equipping and selling, equipment and skill
 * upgrades, an item bag, and a system menu for save, load, volume, help and restart. The byte mode
 * picks which branch of keyReleased handles keys, while the frame set chosen on mainAnim with
 * setAnim picks which layout paint draws, so every screen change sets both together. Cursor, tab,
 * scroll and selection fields are shared between the key handlers and paint, and are reset when a
 * screen is left. start must run before paint or update, because it loads every animation and
 * image they dereference, and stop releases them again. Each position comes from a point or
 * rectangle of the current mainAnim frame added to originX/originY, and game effects are queued as
 * session commands whose pending state also holds back key handling.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * display and gameAction are not declared here and come from BaseScreen; display is cast to
 * GameCanvas wherever session or level state is read, so this screen only works when hosted by a
 * GameCanvas.
 */
public final class MainMenuScreen extends BaseScreen {

    /**
     * Rows of the mode-1 list. Each element is a String[4] split from one SMS-Intro property:
     * paint parses [0] as an icon frame number, shows [2] as the title and [3] right-aligned. Rows
     * are appended when mode 1 opens and removed when it closes, so opening it again does not
     * duplicate them.
     */
    public Vector entries;
    /**
     * Incremented once per row appended to entries and reset to zero together with entries when
     * mode 1 is left.
     */
    public byte introCount;   // 剧情文本行数
    /**
     * Selects the key handler: 0 main menu, 1 property list, 2 weapon catalogue, 3 refine
     * confirmation, 4 upgrades, 5 item bag, 6 system menu, 7 volume. paint also reads it to choose
     * menu labels, list headings and the volume widget, and pointerPressed ignores touches while
     * it is 8.
     */
    public byte mode;
    /**
     * Layout animation loaded from /system/4. Its current frame set (getAnim) chooses paint's
     * branch, and the points and rectangles of its current frame place every widget relative to
     * originX/originY.
     */
    public Animation mainAnim;

    /**
     * Together with originY, the centre of the 240x320 area that paint clears; every animation
     * point and rectangle is added to this pair.
     */
    private int originX;
    private int originY;

    /**
     * Highlighted row of whatever option list has focus: 0-3 as the visible row of the main or
     * system menu (the label index adds pageOffset), 0-4 as the weapon action, 0-1 in confirmation
     * and upgrade choices, 0-2 as the item action.
     */
    private int cursor;
    /**
     * Index into session.actors of the member drawn in the status panel and the one that equips,
     * uses items and is upgraded. LEFT/RIGHT wrap it over the current actor count; start points it
     * at the actor whose id is 1.
     */
    private int selectedIndex;
    /**
     * Tab inside a sub-screen: weapon category 0-4 in mode 2, equipment/skills/back 0-2 in mode 4,
     * item group 0-2 in mode 5. Each handler wraps it over its own range.
     */
    private int tabIndex;
    /**
     * Within an opened upgrade entry, 0 shows the current level description and 1 the next level;
     * LEFT/RIGHT clamp it to 0-1 rather than wrapping.
     */
    private int subTabIndex;
    /**
     * Index of the first list element shown, so the highlighted element is scrollOffset +
     * rowOffset. In mode 2 it is used alone as the weapon slot 0-4 and wraps.
     */
    private int scrollOffset;
    /**
     * Highlight row inside the visible window, from 0 to rect height / 20 - 1; paint places the
     * list cursor rowOffset * 20 pixels below the list top.
     */
    private int rowOffset;
    /**
     * Track id captured in start, replayed when volume is raised out of mute in mode 7.
     */
    private int savedTrack;
    /**
     * Loop count captured in start alongside savedTrack and passed back to play with it.
     */
    private int savedLoop;
    /**
     * Entry opened for action: in mode 4 the equipment or skill being upgraded, in mode 5 the bag
     * item being used or sold. Null means the list itself has focus, which changes both the key
     * branch and the paint state.
     */
    private ItemInfo detailItem;
    /**
     * Written on every press by keyPressed and cleared by the next keyReleased, so it affects
     * exactly one release.
     */
    private boolean keyWhileBusy; // 按下时菜单正忙（提示框未关）：放开时不动作
    /**
     * Member whose equipment and skills are listed in mode 4; null means the upgrade screen is
     * still choosing a member with LEFT/RIGHT.
     */
    private Actor selectedHero;

    private Animation auxAnim;
    private Animation cursorAnim;
    /**
     * One portrait animation per party member, built in start from each actor's spriteKey and
     * drawn in the status panel; its three slots mean start and stop expect at most three actors.
     */
    private Animation[] stageAnims;

    private Image hpBarImage;
    private Image mpBarImage;
    private Image slotImage;
    /**
     * Horizontal strip of 15 equal icons; a frame is picked by clipping to one icon width and
     * shifting the whole strip left by frame * width / 15.
     */
    private Image iconImage;
    /**
     * Glyph strip for the panel's numbers; width / 11 is passed to Draw as the width of one glyph.
     */
    private Image digitImage;
    /**
     * Glyph strip for money and weapon counts; width / 10 is passed to Draw as the width of one
     * glyph.
     */
    private Image coinImage;
    private Image expBarImage;
    private Image starImage;
    /**
     * Strip of square arrow frames whose side equals the image height h; paint shows frame 0 as
     * the up arrow, frame 1 as the down arrow, and frames 2 and 3 at the left/right point pairs
     * 12/13 and 20/21.
     */
    private Image arrowImage;
    /**
     * Two overlays for the highlighted weapon, both drawn at point 5, loaded from paths built on
     * its critRate and evasion. Each is cleared before loading, so a failed load or an empty or
     * undiscovered slot leaves it null and paint skips it.
     */
    private Image[] socketImages;

    /**
     * ItemInfo rows for modes 4 and 5, refilled by DataTables.fillList or fillSkillList or copied
     * from an actor's equipment. Copied equipment can yield null entries, which is why the skill
     * row loop also stops at the first null.
     */
    private Vector listItems;
    private boolean musicOn; // 背景音乐是否开启
    /**
     * Five labels shown four at a time; the index cursor + pageOffset selects the matching case of
     * the mode-0 fire switch, so order here must match those cases.
     */
    private String[] mainMenuLabels;
    /**
     * Labels for mode 6 in the order of its fire switch: save, load, settings, help, return.
     */
    private String[] systemMenuLabels;
    /**
     * How many labels are scrolled past. With five labels and four rows, UP and DOWN keep it at 0
     * or 1.
     */
    private byte pageOffset; // 翻页偏移量
    /**
     * Indexed [category][slot]; nonzero means the weapon in that slot has been discovered. Slots
     * follow the order in which equippedIds lists that category's ItemDefs.
     */
    public byte[][] discoveredFlags; // 每件神兵是否发现
    /**
     * -1 marks an empty slot. Rebuilt from DataTables on every category change, filling from slot
     * 0, so each category can hold at most five ItemDefs and ids must fit in a byte.
     */
    private byte[] equippedIds;      // 当前分类下的神兵ID
    /**
     * Weapon opened in the catalogue. Null while the slot list has focus; set while the action
     * list (0 back, 1 refine, 2 equip, 3 sell, 4 description page) has focus and while the mode-3
     * page is shown.
     */
    private ItemDef selectedEquipment;
    /**
     * Money to charge when refining with materials missing: the missing materials' value or price
     * plus refineFee. Zero makes the mode-3 page show the weapon description instead of the pay
     * prompt.
     */
    private int refineCost;  // 价格累积
    /**
     * Drives the upgrade description scroll: from 60 down to 0 the text is drawn in place,
     * negative values lift it by that many pixels. Navigation resets it to 60.
     */
    private int textScroll;

    /**
     * Only allocates fixed-size tables and labels; animations, images and listItems wait for
     * start.
     */
    public MainMenuScreen() {
        entries = new Vector();
        // 120 and 160 are half of the 240x320 clip that paint sets, so layout offsets are measured
        // from the screen centre.
        originX = 120; // 主菜单起点坐标
        originY = 160;
        // -1 until start copies the real loop count from the audio state.
        savedLoop = -1;
        stageAnims = new Animation[3];
        socketImages = new Image[2];
        String[] archiveNames = new String[]{
            "档案一",
            "档案二",
            "档案三"};
        musicOn = true;
        mainMenuLabels = new String[]{
            "秘籍",
            "神兵谱",
            "升级",
            "道具",
            "系统"};
        systemMenuLabels = new String[]{
            "存储进度",
            "读取进度",
            "设置",
            "帮助",
            "回主菜单"};
        pageOffset = 0;
        discoveredFlags = new byte[5][5];
        equippedIds = new byte[5];
        selectedEquipment = null;
        refineCost = 0;
        textScroll = 0;
    }

    /**
     * Prepares the screen for display: stores the audio state, resets the main menu state and
     * loads all art. The whole body shares one catch, so a failed load ends the method at that
     * step and leaves the later fields as they were.
     */
    public final void start() {
        try {
            // Captured before anything changes so that mode 7 can resume the same track after
            // muting.
            savedTrack = display.audio.trackId;
            savedLoop = display.audio.loopCount;

            // Each opening starts on the main menu with the first label highlighted and no page
            // offset.
            mode = 0;
            selectedIndex = 0;
            cursor = 0;
            pageOffset = 0;   // 翻页

            mainAnim = new Animation("/system/4/4.sp2", "/system/4/4", true);
            auxAnim = new Animation("/system/1/1.sp2", "/system/1/1", true);
            cursorAnim = new Animation("/system/2/2.sp2", "/system/2/2", true);  // 光标
            // Frame set 0 is the menu layout shared by the main and system menus.
            mainAnim.setAnim(0);
            arrowImage = Image.createImage("/system/13.png");       // 三角箭头
            hpBarImage = Image.createImage("/system/100.png");      // 血条
            mpBarImage = Image.createImage("/system/101.png");      // 蓝条
            digitImage = Image.createImage("/system/102.png");      // 数字
            coinImage = Image.createImage("/system/105.png");       // 铜币
            iconImage = Image.createImage("/system/10.png");        // 物品图标
            slotImage = Image.createImage("/system/99.png");        // 右侧框
            Image.createImage("/system/106.png");
            expBarImage = Image.createImage("/system/108.png");
            starImage = Image.createImage("/system/107.png");

            // Builds a portrait for each actor and focuses the panel on the actor with id 1; if
            // several match the last wins, if none matches index 0 stays selected.
            for (int loopIndex = 0; loopIndex < ((GameCanvas) display).session.actors.size(); loopIndex++) {
                if (((Actor) ((GameCanvas) display).session.actors.elementAt(loopIndex)).id == 1) {
                    selectedIndex = loopIndex;
                }
                String tag = ((Actor) ((GameCanvas) display).session.actors.elementAt(loopIndex)).spriteKey;
                // Paths follow /system/3_<spriteKey>/3_<spriteKey>; for a key "a" the files are
                // /system/3_a/3_a.sp2 and the image base /system/3_a/3_a.
                stageAnims[loopIndex] = new Animation(
                    new StringBuffer().append("/system/3_").append(tag).append("/3_").append(tag).append(".sp2").toString(),
                    new StringBuffer().append("/system/3_").append(tag).append("/3_").append(tag).toString(),
                    true);
                // Portraits show frame set 2 in the status panel.
                stageAnims[loopIndex].setAnim(2);
            }
            // Created here rather than in the constructor, so modes 4 and 5 rely on start having
            // reached this line.
            listItems = new Vector();
        } catch (Exception ignored) {
        }
    }

    /**
     * Releases the art loaded by start. mainAnim, auxAnim and cursorAnim are disposed without null
     * checks, so stop expects a completed start; mode, cursors and tables survive until the next
     * start resets them.
     */
    public final void stop() {
        mainAnim.dispose();
        mainAnim = null;
        auxAnim.dispose();
        auxAnim = null;
        cursorAnim.dispose();
        cursorAnim = null;
        hpBarImage = null;
        mpBarImage = null;
        digitImage = null;
        coinImage = null;
        iconImage = null;
        slotImage = null;
        expBarImage = null;
        starImage = null;
        selectedHero = null;
        listItems = null;
        socketImages[0] = null;
        socketImages[1] = null;

        // Loops over the current actor count and checks each slot for null, so portraits that
        // never loaded are skipped.
        for (int loopIndex = 0; loopIndex < ((GameCanvas) display).session.actors.size(); loopIndex++) {
            if (stageAnims[loopIndex] != null) {
                stageAnims[loopIndex].dispose();
                stageAnims[loopIndex] = null;
            }
        }
    }

    /**
     * Clears to black, draws the mainAnim frame at the origin, then draws the widgets of the
     * layout mainAnim currently shows. The clip is narrowed repeatedly for bar fills, arrows and
     * icon frames and reset to the full screen before text; after the layout switch only mode 7
     * adds a volume widget.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        // The layout background and frame come from mainAnim itself; everything below is drawn
        // over it.
        mainAnim.draw(graphics, originX, originY);

        int textOffset = 0;
        String infoText = null;

        // 根据 mainAnim 的状态画界面
        switch (mainAnim.getAnim()) {
            case 0: { // 主菜单 / 系统菜单
                // Money is right-aligned at point 20 using one coin glyph width of width / 10.
                Draw.drawNumber(
                    graphics, coinImage, ((GameCanvas) display).session.money,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 20),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 20),
                    coinImage.getWidth() / 10, coinImage.getHeight(), Graphics.TOP | Graphics.RIGHT);

                // The panel always shows the member chosen by selectedIndex, which start and
                // LEFT/RIGHT keep inside the actor list.
                Actor selectedActor = (Actor) ((GameCanvas) display).session.actors.elementAt(selectedIndex);
                // Column 3 of stats 2 and 4 is used as the cap and column 0 of stats 3 and 5 as
                // the current value; the experience target is looked up by the level in stat 0.
                int maxHp = selectedActor.getStat(2, 3);              // 血量上限
                int currentHp = selectedActor.getStat(3, 0);          // 当前血量
                int maxMp = selectedActor.getStat(4, 3);              // 蓝量上限
                int currentMp = selectedActor.getStat(5, 0);          // 当前蓝量
                int levelExpReq = ExpTable.expRequired[selectedActor.getStat(0, 0)]; // 当前等级所需经验
                int currentExp = selectedActor.getStat(1, 0);         // 当前经验

                // Fill widths take a percentage first, then scale to the bar image. E.g. 45 of 120
                // HP on an 80-pixel bar: 4500 / 120 = 37, then 37 * 80 / 100 = 29 pixels. Integer
                // division floors both steps, and the caps and required experience must be nonzero
                // since they are divisors.
                int hpClipW = currentHp * 100 / maxHp * hpBarImage.getWidth() / 100;
                int mpClipW = currentMp * 100 / maxMp * mpBarImage.getWidth() / 100;
                int expClipW = currentExp * 100 / levelExpReq * expBarImage.getWidth() / 100;

                // Portrait at point 0, level digits at point 1.
                stageAnims[selectedIndex].draw(
                    graphics,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 0),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 0));
                Draw.drawNumber(graphics, digitImage,
                    selectedActor.getStat(0, 0), // 等级
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 1),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 1),
                    digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                // Bar frames and the experience background are drawn first so the clipped fills
                // land on top of them.
                graphics.drawImage(slotImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 2), originY + mainAnim.pointY(mainAnim.currentFrame(), 2), Graphics.TOP | Graphics.LEFT); // 右侧框
                graphics.drawImage(slotImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 3), originY + mainAnim.pointY(mainAnim.currentFrame(), 3), Graphics.TOP | Graphics.LEFT); // 右侧框
                graphics.drawImage(starImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 6), originY + mainAnim.pointY(mainAnim.currentFrame(), 6), Graphics.TOP | Graphics.LEFT);

                // 按比例裁剪填充条
                graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 2),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 2),
                    hpClipW,
                    hpBarImage.getHeight());              // 红色血条
                // Each fill draws the whole bar image through a clip as wide as its computed
                // length, so only the left part of the bar appears.
                graphics.drawImage(hpBarImage,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 2),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 2),
                    Graphics.TOP | Graphics.LEFT);

                graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 3),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 3),
                    mpClipW,
                    mpBarImage.getHeight());              // 蓝色条
                graphics.drawImage(mpBarImage,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 3),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 3),
                    Graphics.TOP | Graphics.LEFT);

                graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 6),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 6),
                    expClipW,
                    expBarImage.getHeight());              // 经验条
                graphics.drawImage(expBarImage,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 6),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 6),
                    Graphics.TOP | Graphics.LEFT);

                // drawBar gets current and maximum for HP, MP and experience at points 4, 5 and 7.
                Draw.drawBar(graphics, digitImage, currentHp, maxHp,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 4),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 4),
                    digitImage.getWidth() / 11, digitImage.getHeight());
                Draw.drawBar(graphics, digitImage, currentMp, maxMp,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 5),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 5),
                    digitImage.getWidth() / 11, digitImage.getHeight());
                Draw.drawBar(graphics, digitImage, currentExp, levelExpReq,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 7),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 7),
                    digitImage.getWidth() / 11, digitImage.getHeight());
                // Stats 6 to 9 are each shown as column 0 plus column 3, at points 8 to 11.
                Draw.drawNumber(graphics, digitImage, selectedActor.getStat(6, 0) + selectedActor.getStat(6, 3),
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 8),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 8),
                    digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                Draw.drawNumber(graphics, digitImage, selectedActor.getStat(7, 0) + selectedActor.getStat(7, 3),
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 9),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 9),
                    digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                Draw.drawNumber(graphics, digitImage, selectedActor.getStat(8, 0) + selectedActor.getStat(8, 3),
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 10),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 10),
                    digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                Draw.drawNumber(graphics, digitImage, selectedActor.getStat(9, 0) + selectedActor.getStat(9, 3),
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 11),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 11),
                    digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);

                // The clip is widened again before text. Only modes 0 and 6 have labels for this
                // layout; any other mode ends the case after the status panel.
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                String[] menuLabels;
                if (mode == 0) {
                    menuLabels = mainMenuLabels;
                } else if (mode == 6) {
                    menuLabels = systemMenuLabels;
                } else {
                    break;
                }

                // 菜单项位于点14-17
                for (int idx = 0; idx < 4; idx++) {
                    // Four rows at points 14-17 show labels pageOffset to pageOffset + 3; each is
                    // raised by half a line so the point marks its vertical centre.
                    graphics.drawString(menuLabels[idx + pageOffset],
                        originX + mainAnim.pointX(mainAnim.currentFrame(), idx + 14),
                        originY + mainAnim.pointY(mainAnim.currentFrame(), idx + 14) - GameCanvas.lineHeight / 2,
                        Graphics.TOP | Graphics.HCENTER);
                }

                // The cursor is drawn 50 pixels left and 10 pixels above the point of the
                // highlighted row.
                cursorAnim.draw(graphics,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 14 + cursor) - 50,
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 14 + cursor) - 10);

                // 点12、点13为左右箭头处
                graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 12),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 12),
                    arrowImage.getHeight(),
                    arrowImage.getHeight());
                // Arrow frames are chosen by clip and shift: the clip is one square of side h at
                // point 12 and the strip starts 2h to its left, so frame 2 shows. E.g. h = 8 draws
                // the strip 16 pixels left of the clip. Point 13 shifts by 3h to show frame 3.
                graphics.drawImage(arrowImage,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 12) - (arrowImage.getHeight() << 1),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 12),
                    Graphics.TOP | Graphics.LEFT);
                graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 13),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 13),
                    arrowImage.getHeight(),
                    arrowImage.getHeight());
                graphics.drawImage(arrowImage,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 13) - arrowImage.getHeight() * 3,
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 13),
                    Graphics.TOP | Graphics.LEFT);

                // 前面还有菜单项时显示上翻箭头
                if (pageOffset > 0) {
                    // Up arrow shows frame 0: the image is bottom-anchored at point 18 and the
                    // clip square sits directly above that point.
                    graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 18) - arrowImage.getHeight() / 2,
                        originY + mainAnim.pointY(mainAnim.currentFrame(), 18) - arrowImage.getHeight(),
                        arrowImage.getHeight(),
                        arrowImage.getHeight());
                    graphics.drawImage(arrowImage,
                        originX + mainAnim.pointX(mainAnim.currentFrame(), 18) - arrowImage.getHeight() / 2,
                        originY + mainAnim.pointY(mainAnim.currentFrame(), 18),
                        Graphics.BOTTOM | Graphics.LEFT);
                }

                // 后面还有菜单项时显示下翻箭头
                if (pageOffset + 4 < menuLabels.length) {
                    // Down arrow shows frame 1: the strip starts 1.5h left of point 19 while the
                    // clip starts 0.5h left, a shift of one frame. With five labels it shows only
                    // while pageOffset is 0.
                    graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 19) - arrowImage.getHeight() / 2,
                        originY + mainAnim.pointY(mainAnim.currentFrame(), 19),
                        arrowImage.getHeight(),
                        arrowImage.getHeight());
                    graphics.drawImage(arrowImage,
                        originX + mainAnim.pointX(mainAnim.currentFrame(), 19) - arrowImage.getHeight() / 2 * 3,
                        originY + mainAnim.pointY(mainAnim.currentFrame(), 19),
                        Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            // Weapon catalogue: category tab cursor, then a slot or action cursor, five slot names
            // with counts, and the stats and materials of the highlighted or opened weapon.
            case 1: { // 神兵谱
                Actor selectedActor = (Actor) ((GameCanvas) display).session.actors.elementAt(selectedIndex);
                Draw.drawNumber(
                    graphics,
                    coinImage,
                    ((GameCanvas) display).session.money,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 18),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 18),
                    coinImage.getWidth() / 10,
                    coinImage.getHeight(),
                    Graphics.TOP | Graphics.RIGHT
                );

                // The tab cursor sits at points 0-4 by category; it is drawn half a cursor frame
                // right of the point and centred vertically on it.
                cursorAnim.draw(graphics,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 0 + tabIndex) + cursorAnim.frameWidth(cursorAnim.currentFrame()) / 2,
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 0 + tabIndex) - cursorAnim.frameHeight(cursorAnim.currentFrame()) / 2);
                // The second cursor follows the slot list at points 8-12 until a weapon is opened,
                // then the action list at points 13-17.
                if (selectedEquipment == null) {
                    // 第一个选择框
                    cursorAnim.draw(graphics,
                        originX + mainAnim.pointX(mainAnim.currentFrame(), 8 + scrollOffset),
                        originY + mainAnim.pointY(mainAnim.currentFrame(), 8 + scrollOffset) - cursorAnim.frameHeight(cursorAnim.currentFrame()) / 2);
                } else {
                    // 第二个选择框
                    cursorAnim.draw(graphics,
                        originX + mainAnim.pointX(mainAnim.currentFrame(), 13 + cursor) + cursorAnim.frameWidth(cursorAnim.currentFrame()) / 2,
                        originY + mainAnim.pointY(mainAnim.currentFrame(), 13 + cursor) - cursorAnim.frameHeight(cursorAnim.currentFrame()) / 2);
                }

                // 打印神兵名字及数量
                for (int slot = 0; slot < discoveredFlags[tabIndex].length; slot++) {
                    // Undiscovered slots show placeholder text whether or not an ItemDef fills
                    // them; discovered empty slots (-1) draw nothing.
                    if (discoveredFlags[tabIndex][slot] == 0) {
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString("？？？？",
                            originX + mainAnim.pointX(mainAnim.currentFrame(), slot + 8),
                            originY + mainAnim.pointY(mainAnim.currentFrame(), slot + 8) - GameCanvas.lineHeight / 2,
                            Graphics.TOP | Graphics.LEFT);
                    } else if (equippedIds[slot] != -1) {
                        // Green marks the weapon whose id equals equipment slot 0 of the panel's
                        // member.
                        if (selectedActor.equipment[0] == equippedIds[slot]) {
                            graphics.setColor(0x00FF00);
                        } else {
                            graphics.setColor(0xFFFFFF);
                        }
                        graphics.drawString(DataTables.getItemDef(equippedIds[slot]).name,
                            originX + mainAnim.pointX(mainAnim.currentFrame(), slot + 8),
                            originY + mainAnim.pointY(mainAnim.currentFrame(), slot + 8) - GameCanvas.lineHeight / 2,
                            Graphics.TOP | Graphics.LEFT);
                        // flags is drawn as the owned count 100 pixels right of the name; refining
                        // raises it, selling lowers it and equipping requires it above zero.
                        Draw.drawNumber(
                            graphics,
                            coinImage,
                            DataTables.getItemDef(equippedIds[slot]).flags,
                            originX + mainAnim.pointX(mainAnim.currentFrame(), slot + 8) + 100,
                            originY + mainAnim.pointY(mainAnim.currentFrame(), slot + 8) - coinImage.getHeight() / 2,
                            coinImage.getWidth() / 10,
                            coinImage.getHeight(),
                            Graphics.TOP | Graphics.RIGHT
                        );
                    }
                }

                // Reads as (slot filled and discovered) or (a weapon is open), since && binds
                // tighter than ||; an open weapon shows its own data even if the slot test fails.
                if (equippedIds[scrollOffset] != -1 && discoveredFlags[tabIndex][scrollOffset] != 0 || selectedEquipment != null) {
                    ItemDef item;
                    if (selectedEquipment != null) {
                        item = selectedEquipment;
                    } else {
                        item = DataTables.getItemDef(equippedIds[scrollOffset]);
                    }

                    // Names of the three materials are resolved first; an absent material becomes
                    // an empty string.
                    String currentWeapon = item.materialWeaponId != -1 ? DataTables.getItemDef(item.materialWeaponId).name : "";
                    String currentSkill = item.materialItemId1 != -1 ? DataTables.getItemInfo(item.materialItemId1).title : "";
                    String currentAccessory = item.materialItemId2 != -1 ? DataTables.getItemInfo(item.materialItemId2).title : "";

                    // Both overlays share point 5, the sfp image drawn over the sbp image.
                    if (socketImages[0] != null) {
                        graphics.drawImage(socketImages[0], originX + mainAnim.pointX(mainAnim.currentFrame(), 5), originY + mainAnim.pointY(mainAnim.currentFrame(), 5), Graphics.TOP | Graphics.LEFT);
                    }
                    if (socketImages[1] != null) {
                        graphics.drawImage(socketImages[1], originX + mainAnim.pointX(mainAnim.currentFrame(), 5), originY + mainAnim.pointY(mainAnim.currentFrame(), 5), Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setColor(0xFFFFFF);
                    // Shows hp after the attack label, followed by requiredLevel.
                    graphics.drawString(new StringBuffer().append("攻:").append(item.hp).append("LV:").append(item.requiredLevel).toString(), originX + mainAnim.pointX(mainAnim.currentFrame(), 6), originY + mainAnim.pointY(mainAnim.currentFrame(), 6), Graphics.TOP | Graphics.LEFT);
                    // A skill title takes precedence over a bonus. Otherwise bonusType above 5
                    // indexes moneyBonusPercents from 6 and values up to 5 index expBonusPercents
                    // from 1: e.g. 7 reads moneyBonusPercents[1] and 2 reads expBonusPercents[1].
                    if (item.skillId != -1) {
                        graphics.drawString(DataTables.getItemInfo(item.skillId).title, originX + mainAnim.pointX(mainAnim.currentFrame(), 6), originY + mainAnim.pointY(mainAnim.currentFrame(), 6) + 20, Graphics.TOP | Graphics.LEFT);
                    } else if (item.bonusType != -1) {
                        if (item.bonusType > 5) {
                            graphics.drawString(new StringBuffer().append("金钱+").append(ItemDef.moneyBonusPercents[item.bonusType - 6]).append("%").toString(), originX + mainAnim.pointX(mainAnim.currentFrame(), 6), originY + mainAnim.pointY(mainAnim.currentFrame(), 6) + 20, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawString(new StringBuffer().append("经验+").append(ItemDef.expBonusPercents[item.bonusType - 1]).append("%").toString(), originX + mainAnim.pointX(mainAnim.currentFrame(), 6), originY + mainAnim.pointY(mainAnim.currentFrame(), 6) + 20, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // 炼化材料，不足的标红
                    if (item.materialWeaponId != -1) {
                        // A material weapon counts as missing when its flags (owned count) is 0,
                        // an item material when checkItem(id, 1) fails; missing ones are drawn
                        // red, present ones white.
                        if (DataTables.getItemDef(item.materialWeaponId).flags == 0) {
                            graphics.setColor(0xFF0000);
                        } else {
                            graphics.setColor(0xFFFFFF);
                        }
                        graphics.drawString(currentWeapon, originX + mainAnim.pointX(mainAnim.currentFrame(), 7), originY + mainAnim.pointY(mainAnim.currentFrame(), 7) - GameCanvas.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
                        // Each name starts where the previous ended, assuming fixed-width glyphs:
                        // a 2-character name with charWidth 12 moves the next one 24 pixels right.
                        textOffset = 0 + currentWeapon.length() * GameCanvas.charWidth;
                    }
                    if (item.materialItemId1 != -1) {
                        if (!DataTables.checkItem(item.materialItemId1, 1)) {
                            graphics.setColor(0xFF0000);
                        } else {
                            graphics.setColor(0xFFFFFF);
                        }
                        graphics.drawString(currentSkill, originX + mainAnim.pointX(mainAnim.currentFrame(), 7) + textOffset, originY + mainAnim.pointY(mainAnim.currentFrame(), 7) - GameCanvas.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
                        textOffset += currentSkill.length() * GameCanvas.charWidth;
                    }
                    if (item.materialItemId2 != -1) {
                        if (!DataTables.checkItem(item.materialItemId2, 1)) {
                            graphics.setColor(0xFF0000);
                        } else {
                            graphics.setColor(0xFFFFFF);
                        }
                        graphics.drawString(currentAccessory, originX + mainAnim.pointX(mainAnim.currentFrame(), 7) + textOffset, originY + mainAnim.pointY(mainAnim.currentFrame(), 7) - GameCanvas.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            }
            // Refine confirmation page: yes/no cursor at points 8-9, the slot weapon's stats, its
            // materials, and a wrapped message.
            case 2: { // 炼化确认
                Draw.drawNumber(
                    graphics,
                    coinImage,
                    ((GameCanvas) display).session.money,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 10),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 10),
                    coinImage.getWidth() / 10,
                    coinImage.getHeight(),
                    Graphics.TOP | Graphics.RIGHT
                );

                cursorAnim.draw(graphics,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 8 + cursor) + cursorAnim.frameWidth(cursorAnim.currentFrame()) / 2,
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 8 + cursor) - cursorAnim.frameHeight(cursorAnim.currentFrame()) / 2);
                graphics.setClip(0, 0, 240, 320);
                // The stat lines use the slot entry equippedIds[scrollOffset], while the material
                // list below uses the opened weapon, which is always set on this page.
                ItemDef sword = DataTables.getItemDef(equippedIds[scrollOffset]);
                // 打印Socket
                if (socketImages[0] != null) {
                    graphics.drawImage(socketImages[0], originX + mainAnim.pointX(mainAnim.currentFrame(), 5), originY + mainAnim.pointY(mainAnim.currentFrame(), 5), Graphics.TOP | Graphics.LEFT);
                }
                if (socketImages[1] != null) {
                    graphics.drawImage(socketImages[1], originX + mainAnim.pointX(mainAnim.currentFrame(), 5), originY + mainAnim.pointY(mainAnim.currentFrame(), 5), Graphics.TOP | Graphics.LEFT);
                }
                // 打印属性
                graphics.setColor(0xFFFFFF);
                graphics.drawString(new StringBuffer().append("攻+").append(sword.hp).toString(), originX + mainAnim.pointX(mainAnim.currentFrame(), 6), originY + mainAnim.pointY(mainAnim.currentFrame(), 6), Graphics.TOP | Graphics.LEFT);
                if (sword.skillId != -1) {
                    graphics.drawString(DataTables.getItemInfo(sword.skillId).title, originX + mainAnim.pointX(mainAnim.currentFrame(), 6), originY + mainAnim.pointY(mainAnim.currentFrame(), 6) + 20, Graphics.TOP | Graphics.LEFT);
                } else if (sword.bonusType != -1) {
                    if (sword.bonusType > 5) {
                        graphics.drawString(new StringBuffer().append("金钱+").append(ItemDef.moneyBonusPercents[sword.bonusType - 6]).append("%").toString(), originX + mainAnim.pointX(mainAnim.currentFrame(), 6), originY + mainAnim.pointY(mainAnim.currentFrame(), 6) + 20, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString(new StringBuffer().append("经验+").append(ItemDef.expBonusPercents[sword.bonusType - 1]).append("%").toString(), originX + mainAnim.pointX(mainAnim.currentFrame(), 6), originY + mainAnim.pointY(mainAnim.currentFrame(), 6) + 20, Graphics.TOP | Graphics.LEFT);
                    }
                }

                if (equippedIds[scrollOffset] != -1 && discoveredFlags[tabIndex][scrollOffset] != 0 || selectedEquipment != null) {
                    ItemDef item;
                    if (selectedEquipment != null) {
                        item = selectedEquipment;
                    } else {
                        item = DataTables.getItemDef(equippedIds[scrollOffset]);
                    }

                    String currentWeapon = item.materialWeaponId != -1 ? DataTables.getItemDef(item.materialWeaponId).name : "";
                    String currentSkill = item.materialItemId1 != -1 ? DataTables.getItemInfo(item.materialItemId1).title : "";
                    String currentAccessory = item.materialItemId2 != -1 ? DataTables.getItemInfo(item.materialItemId2).title : "";

                    if (item.materialWeaponId != -1) {
                        if (DataTables.getItemDef(item.materialWeaponId).flags == 0) {
                            graphics.setColor(0xFF0000);
                        } else {
                            graphics.setColor(0xFFFFFF);
                        }
                        graphics.drawString(currentWeapon, originX + mainAnim.pointX(mainAnim.currentFrame(), 7), originY + mainAnim.pointY(mainAnim.currentFrame(), 7) - GameCanvas.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
                        textOffset = 0 + currentWeapon.length() * GameCanvas.charWidth;
                    }
                    if (item.materialItemId1 != -1) {
                        if (!DataTables.checkItem(item.materialItemId1, 1)) {
                            graphics.setColor(0xFF0000);
                        } else {
                            graphics.setColor(0xFFFFFF);
                        }
                        graphics.drawString(currentSkill, originX + mainAnim.pointX(mainAnim.currentFrame(), 7) + textOffset, originY + mainAnim.pointY(mainAnim.currentFrame(), 7) - GameCanvas.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
                        textOffset += currentSkill.length() * GameCanvas.charWidth;
                    }
                    if (item.materialItemId2 != -1) {
                        if (!DataTables.checkItem(item.materialItemId2, 1)) {
                            graphics.setColor(0xFF0000);
                        } else {
                            graphics.setColor(0xFFFFFF);
                        }
                        graphics.drawString(currentAccessory, originX + mainAnim.pointX(mainAnim.currentFrame(), 7) + textOffset, originY + mainAnim.pointY(mainAnim.currentFrame(), 7) - GameCanvas.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
                    }

                    String description;
                    // refineCost 0 means the page was opened through the description action, so
                    // the weapon's own description is shown; otherwise a prompt offers to pay
                    // money for the missing materials.
                    if (refineCost == 0) {
                        description = selectedEquipment.description;
                    } else {
                        description = "材料不够，可用金币代替用以炼化，是否炼化？";
                    }

                    int textX = originX + mainAnim.rectX(mainAnim.currentFrame(), 0);
                    int textY = originY + mainAnim.rectY(mainAnim.currentFrame(), 0);
                    int textWidth = mainAnim.rectWidth(mainAnim.currentFrame(), 0);
                    int textHeight = mainAnim.rectHeight(mainAnim.currentFrame(), 0);
                    // Characters wrap by count, not by width measurement. With width 100 and
                    // charWidth 12 there are 8 per line, so character 10 goes to column 2 (10 % 8)
                    // of row 1 (10 / 8).
                    int charsPerLine = textWidth / GameCanvas.charWidth;

                    if (description != null) {
                        graphics.setColor(0xFFFFFF);
                        // The clip keeps long text inside the rectangle; characters past its
                        // bottom are not drawn.
                        graphics.setClip(textX, textY, textWidth, textHeight);

                        for (int loop = 0; loop < description.length(); loop++) {
                            graphics.drawChar(
                                description.charAt(loop),
                                textX + loop % charsPerLine * GameCanvas.charWidth,
                                textY + loop / charsPerLine * GameCanvas.lineHeight,
                                Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                break;
            }
            // Upgrade screen: status panel, then one of three states from selectedHero and
            // detailItem: choosing a member (arrows only), browsing equipment or skills, or acting
            // on one entry.
            case 3: { // 升级
                Draw.drawNumber(
                    graphics,
                    coinImage,
                    ((GameCanvas) display).session.money,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 19),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 19),
                    coinImage.getWidth() / 10,
                    coinImage.getHeight(),
                    Graphics.TOP | Graphics.RIGHT
                );
                Actor activeActor = (Actor) ((GameCanvas) display).session.actors.elementAt(selectedIndex);
                int actorHp = activeActor.getStat(2, 3);
                int actorCurrentHp = activeActor.getStat(3, 0);
                int actorMp = activeActor.getStat(4, 3);
                int actorCurrentMp = activeActor.getStat(5, 0);
                int requiredExp = ExpTable.expRequired[activeActor.getStat(0, 0)];
                int actorExp = activeActor.getStat(1, 0);
                int hp = actorCurrentHp * 100 / actorHp * hpBarImage.getWidth() / 100;
                int mp = actorCurrentMp * 100 / actorMp * mpBarImage.getWidth() / 100;
                int exp = actorExp * 100 / requiredExp * expBarImage.getWidth() / 100;
                stageAnims[selectedIndex].draw(graphics, originX + mainAnim.pointX(mainAnim.currentFrame(), 0), originY + mainAnim.pointY(mainAnim.currentFrame(), 0));
                Draw.drawNumber(graphics, digitImage, activeActor.getStat(0, 0), originX + mainAnim.pointX(mainAnim.currentFrame(), 1), originY + mainAnim.pointY(mainAnim.currentFrame(), 1), digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(slotImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 2), originY + mainAnim.pointY(mainAnim.currentFrame(), 2), Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(slotImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 3), originY + mainAnim.pointY(mainAnim.currentFrame(), 3), Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(starImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 6), originY + mainAnim.pointY(mainAnim.currentFrame(), 6), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 2), originY + mainAnim.pointY(mainAnim.currentFrame(), 2), hp, hpBarImage.getHeight());
                graphics.drawImage(hpBarImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 2), originY + mainAnim.pointY(mainAnim.currentFrame(), 2), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 3), originY + mainAnim.pointY(mainAnim.currentFrame(), 3), mp, mpBarImage.getHeight());
                graphics.drawImage(mpBarImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 3), originY + mainAnim.pointY(mainAnim.currentFrame(), 3), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 6), originY + mainAnim.pointY(mainAnim.currentFrame(), 6), exp, expBarImage.getHeight());
                graphics.drawImage(expBarImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 6), originY + mainAnim.pointY(mainAnim.currentFrame(), 6), Graphics.TOP | Graphics.LEFT);
                Draw.drawBar(graphics, digitImage, actorCurrentHp, actorHp, originX + mainAnim.pointX(mainAnim.currentFrame(), 4), originY + mainAnim.pointY(mainAnim.currentFrame(), 4), digitImage.getWidth() / 11, digitImage.getHeight());
                Draw.drawBar(graphics, digitImage, actorCurrentMp, actorMp, originX + mainAnim.pointX(mainAnim.currentFrame(), 5), originY + mainAnim.pointY(mainAnim.currentFrame(), 5), digitImage.getWidth() / 11, digitImage.getHeight());
                Draw.drawBar(graphics, digitImage, actorExp, requiredExp, originX + mainAnim.pointX(mainAnim.currentFrame(), 7), originY + mainAnim.pointY(mainAnim.currentFrame(), 7), digitImage.getWidth() / 11, digitImage.getHeight());
                Draw.drawNumber(graphics, digitImage, activeActor.getStat(6, 0) + activeActor.getStat(6, 3), originX + mainAnim.pointX(mainAnim.currentFrame(), 8), originY + mainAnim.pointY(mainAnim.currentFrame(), 8), digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                Draw.drawNumber(graphics, digitImage, activeActor.getStat(7, 0) + activeActor.getStat(7, 3), originX + mainAnim.pointX(mainAnim.currentFrame(), 9), originY + mainAnim.pointY(mainAnim.currentFrame(), 9), digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                Draw.drawNumber(graphics, digitImage, activeActor.getStat(8, 0) + activeActor.getStat(8, 3), originX + mainAnim.pointX(mainAnim.currentFrame(), 10), originY + mainAnim.pointY(mainAnim.currentFrame(), 10), digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                Draw.drawNumber(graphics, digitImage, activeActor.getStat(9, 0) + activeActor.getStat(9, 3), originX + mainAnim.pointX(mainAnim.currentFrame(), 11), originY + mainAnim.pointY(mainAnim.currentFrame(), 11), digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);

                // No member chosen yet: only the left/right arrows appear, showing that LEFT/RIGHT
                // change the member.
                if (selectedHero == null && detailItem == null) {
                    graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 12), originY + mainAnim.pointY(mainAnim.currentFrame(), 12), arrowImage.getHeight(), arrowImage.getHeight());
                    graphics.drawImage(arrowImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 12) - (arrowImage.getHeight() << 1), originY + mainAnim.pointY(mainAnim.currentFrame(), 12), Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 13), originY + mainAnim.pointY(mainAnim.currentFrame(), 13), arrowImage.getHeight(), arrowImage.getHeight());
                    graphics.drawImage(arrowImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 13) - arrowImage.getHeight() * 3, originY + mainAnim.pointY(mainAnim.currentFrame(), 13), Graphics.TOP | Graphics.LEFT);
                } else if (selectedHero != null && detailItem == null) {
                    // Tab cursor at points 14-16 for equipment, skills and back.
                    cursorAnim.draw(
                        graphics,
                        originX + mainAnim.pointX(mainAnim.currentFrame(), 14 + tabIndex) + cursorAnim.frameWidth(cursorAnim.currentFrame()) / 2,
                        originY + mainAnim.pointY(mainAnim.currentFrame(), 14 + tabIndex) - cursorAnim.frameHeight(cursorAnim.currentFrame()) / 2);
                    int listX = originX + mainAnim.rectX(mainAnim.currentFrame(), 0);
                    int listY = originY + mainAnim.rectY(mainAnim.currentFrame(), 0);
                    int listWidth = mainAnim.rectWidth(mainAnim.currentFrame(), 0);
                    int listHeight = mainAnim.rectHeight(mainAnim.currentFrame(), 0);
                    // One row per 20 pixels of list rectangle height; the skill loop uses it, the
                    // equipment loop does not.
                    int maxRows = listHeight / 20;
                    graphics.setColor(0xFFFFFF);
                    graphics.setClip(listX, listY, listWidth, listHeight);

                    // The equipment tab lists slots 1 to equipmentSlots - 1, skipping slot 0,
                    // which the catalogue compares with weapon ids; every slot is drawn regardless
                    // of scrollOffset.
                    if (tabIndex == 0) {
                        for (int idx = 1; idx < Draw.equipmentSlots; idx++) {
                            // Empty slots (-1) show a no-equipment label at full clip.
                            if (activeActor.equipment[idx] == -1) {
                                graphics.setClip(0, 0, 240, 320);
                                graphics.drawString("无装备", listX, listY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                // Icons are width / 15 wide. Clipping one icon left of the text
                                // and shifting the strip by frame * iconWidth shows frame
                                // frameIds[0]: with 16-pixel icons and frame 3 the strip starts 64
                                // pixels left of listX and the clip shows pixels 48-63. The
                                // vertical offset centres the icon in the 20-pixel row.
                                graphics.setClip(
                                    listX - iconImage.getWidth() / 15,
                                    listY + (20 - iconImage.getHeight()) / 2,
                                    iconImage.getWidth() / 15,
                                    iconImage.getHeight());
                                graphics.drawImage(
                                    iconImage,
                                    listX - iconImage.getWidth() / 15 - iconImage.getWidth() / 15 * DataTables.getItemInfo(activeActor.equipment[idx]).frameIds[0],
                                    listY + (20 - iconImage.getHeight()) / 2,
                                    Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, 240, 320);
                                graphics.drawString(DataTables.getItemInfo(activeActor.equipment[idx]).title,
                                    listX,
                                    listY,
                                    Graphics.TOP | Graphics.LEFT);
                            }
                            listY += 20;
                        }
                        // The info text reads the highlighted slot at scrollOffset + rowOffset +
                        // 1, the + 1 matching the skipped slot 0.
                        if (DataTables.getItemInfo(activeActor.equipment[scrollOffset + rowOffset + 1]) != null) {
                            infoText = new StringBuffer().append("当前级别：").append(DataTables.getItemInfo(activeActor.equipment[scrollOffset + rowOffset + 1]).description).toString();
                        } else {
                            infoText = "当前级别：无。";
                        }
                    } else if (tabIndex == 1) {
                        // Skill rows start at scrollOffset and stop at the last row that fits, the
                        // list end, or the first null entry.
                        for (int idx = scrollOffset; idx < maxRows + scrollOffset && idx < listItems.size() && listItems.elementAt(idx) != null; idx++) {
                            graphics.setClip(
                                listX - iconImage.getWidth() / 15,
                                listY + (20 - iconImage.getHeight()) / 2,
                                iconImage.getWidth() / 15,
                                iconImage.getHeight());
                            graphics.drawImage(
                                iconImage,
                                listX - iconImage.getWidth() / 15 - iconImage.getWidth() / 15 * ((ItemInfo) listItems.elementAt(idx)).frameIds[0],
                                listY + (20 - iconImage.getHeight()) / 2,
                                Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(0, 0, 240, 320);
                            graphics.drawString(((ItemInfo) listItems.elementAt(idx)).title,
                                listX,
                                listY,
                                Graphics.TOP | Graphics.LEFT);
                            listY += 20;
                        }
                        // The highlighted skill's description becomes the info text; no text is
                        // shown when that entry is null.
                        if ((ItemInfo) listItems.elementAt(scrollOffset + rowOffset) != null) {
                            infoText = new StringBuffer().append("当前级别：").append(((ItemInfo) listItems.elementAt(scrollOffset + rowOffset)).description).toString();
                        } else {
                            infoText = null;
                        }
                    }

                    // listY was advanced by the row loop, so it is reset to the list top before
                    // the cursor is placed.
                    listY = originY + mainAnim.rectY(mainAnim.currentFrame(), 0);
                    cursorAnim.draw(graphics, listX, listY + rowOffset * 20);
                    int detailX = originX + mainAnim.rectX(mainAnim.currentFrame(), 1);
                    int detailY = originY + mainAnim.rectY(mainAnim.currentFrame(), 1);
                    int detailWidth = mainAnim.rectWidth(mainAnim.currentFrame(), 1);
                    int detailHeight = mainAnim.rectHeight(mainAnim.currentFrame(), 1);
                    int charsPerLine = detailWidth / GameCanvas.charWidth;

                    // Auto-scroll: while the estimated text bottom plus textScroll lies below the
                    // box bottom less 60, textScroll drops by one each paint; once the text fits
                    // it snaps back to 60. E.g. 40 characters, 8 per line, lineHeight 16, box
                    // height 100: 80 + textScroll > 40 keeps holding until textScroll reaches -40,
                    // then the text jumps back.
                    if (infoText != null) {
                        // 文字超出区域时向上滚动
                        if (detailY + infoText.length() / charsPerLine * GameCanvas.lineHeight + textScroll > detailY + detailHeight - 60) {
                            textScroll--;
                        } else {
                            textScroll = 60;
                        }
                        graphics.setColor(0xFFFFFF);
                        graphics.setClip(detailX, detailY, detailWidth, detailHeight);

                        for (int loop = 0; loop < infoText.length(); loop++) {
                            // Only negative values move the text, so after each reset it stays
                            // still for about 60 paints before it starts to rise.
                            if (textScroll < 0) {
                                graphics.drawChar(infoText.charAt(loop), detailX + loop % charsPerLine * GameCanvas.charWidth, detailY + loop / charsPerLine * GameCanvas.lineHeight + textScroll, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawChar(infoText.charAt(loop), detailX + loop % charsPerLine * GameCanvas.charWidth, detailY + loop / charsPerLine * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                } else if (selectedHero != null && detailItem != null) {
                    // With an entry open, arrows at points 20-21 signal that LEFT/RIGHT switch
                    // between current and next level text, and the cursor at points 17-18 picks
                    // upgrade or back.
                    graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 20), originY + mainAnim.pointY(mainAnim.currentFrame(), 20), arrowImage.getHeight(), arrowImage.getHeight());
                    graphics.drawImage(arrowImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 20) - (arrowImage.getHeight() << 1), originY + mainAnim.pointY(mainAnim.currentFrame(), 20), Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 21), originY + mainAnim.pointY(mainAnim.currentFrame(), 21), arrowImage.getHeight(), arrowImage.getHeight());
                    graphics.drawImage(arrowImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 21) - arrowImage.getHeight() * 3, originY + mainAnim.pointY(mainAnim.currentFrame(), 21), Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, 240, 320);
                    cursorAnim.draw(graphics,
                        originX + mainAnim.pointX(mainAnim.currentFrame(), 17 + cursor) + cursorAnim.frameWidth(cursorAnim.currentFrame()) / 2,
                        originY + mainAnim.pointY(mainAnim.currentFrame(), 17 + cursor) - cursorAnim.frameHeight(cursorAnim.currentFrame()) / 2);
                    int listX = originX + mainAnim.rectX(mainAnim.currentFrame(), 0);
                    int listY = originY + mainAnim.rectY(mainAnim.currentFrame(), 0);
                    int listWidth = mainAnim.rectWidth(mainAnim.currentFrame(), 0);
                    int listHeight = mainAnim.rectHeight(mainAnim.currentFrame(), 0);
                    int maxRows = listHeight / 20;
                    graphics.setColor(0xFFFFFF);
                    graphics.setClip(listX, listY, listWidth, listHeight);
                    if (tabIndex == 0) {
                        for (int idx = 1; idx < Draw.equipmentSlots; idx++) {
                            if (activeActor.equipment[idx] == -1) {
                                graphics.setClip(0, 0, 240, 320);
                                graphics.drawString("无装备", listX, listY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.setClip(
                                    listX - iconImage.getWidth() / 15,
                                    listY + (20 - iconImage.getHeight()) / 2,
                                    iconImage.getWidth() / 15,
                                    iconImage.getHeight());
                                graphics.drawImage(
                                    iconImage,
                                    listX - iconImage.getWidth() / 15 - iconImage.getWidth() / 15 * DataTables.getItemInfo(activeActor.equipment[idx]).frameIds[0],
                                    listY + (20 - iconImage.getHeight()) / 2,
                                    Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, 240, 320);
                                graphics.drawString(DataTables.getItemInfo(activeActor.equipment[idx]).title, listX, listY, Graphics.TOP | Graphics.LEFT);
                            }
                            listY += 20;
                        }
                    } else if (tabIndex == 1) {
                        for (int idx = scrollOffset; idx < maxRows + scrollOffset && idx < listItems.size() && listItems.elementAt(idx) != null; idx++) {
                            graphics.setClip(
                                listX - iconImage.getWidth() / 15,
                                listY + (20 - iconImage.getHeight()) / 2,
                                iconImage.getWidth() / 15,
                                iconImage.getHeight());
                            graphics.drawImage(
                                iconImage,
                                listX - iconImage.getWidth() / 15 - iconImage.getWidth() / 15 * ((ItemInfo) listItems.elementAt(idx)).frameIds[0],
                                listY + (20 - iconImage.getHeight()) / 2,
                                Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(0, 0, 240, 320);
                            graphics.drawString(((ItemInfo) listItems.elementAt(idx)).title, listX, listY, Graphics.TOP | Graphics.LEFT);
                            listY += 20;
                        }
                    }

                    // Reset to the list top after the row loop so the list cursor lines up with
                    // rowOffset.
                    listY = originY + mainAnim.rectY(mainAnim.currentFrame(), 0);
                    cursorAnim.draw(graphics, listX, listY + rowOffset * 20);
                    int detailX = originX + mainAnim.rectX(mainAnim.currentFrame(), 1);
                    int detailY = originY + mainAnim.rectY(mainAnim.currentFrame(), 1);
                    int detailWidth = mainAnim.rectWidth(mainAnim.currentFrame(), 1);
                    int detailHeight = mainAnim.rectHeight(mainAnim.currentFrame(), 1);
                    int charsPerLine = detailWidth / GameCanvas.charWidth;
                    String levelInfo;
                    // frameIds ends with current level, cap, next id and cost; equal level and cap
                    // means there is no next level to describe.
                    if (subTabIndex == 0) {
                        levelInfo = new StringBuffer().append("当前级别：").append(detailItem.description).toString();
                    } else if (subTabIndex == 1 && detailItem.frameIds[detailItem.frameIds.length - 4] != detailItem.frameIds[detailItem.frameIds.length - 3]) {
                        levelInfo = new StringBuffer().append("下一级别：").append(DataTables.getItemInfo(detailItem.frameIds[detailItem.frameIds.length - 2]).description).toString();
                    } else {
                        levelInfo = "下一级别：等级已满！";
                    }

                    if (levelInfo != null) {
                        // Same scroll rule as the browsing state, applied to the level text chosen
                        // by subTabIndex.
                        if (detailY + levelInfo.length() / charsPerLine * GameCanvas.lineHeight + textScroll > detailY + detailHeight - 60) {
                            textScroll--;
                        } else {
                            textScroll = 60;
                        }
                        graphics.setColor(0xFFFFFF);
                        graphics.setClip(detailX, detailY, detailWidth, detailHeight);
                        for (int loop = 0; loop < levelInfo.length(); loop++) {
                            if (textScroll < 0) {
                                graphics.drawChar(levelInfo.charAt(loop), detailX + loop % charsPerLine * GameCanvas.charWidth, detailY + loop / charsPerLine * GameCanvas.lineHeight + textScroll, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawChar(levelInfo.charAt(loop), detailX + loop % charsPerLine * GameCanvas.charWidth, detailY + loop / charsPerLine * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                break;
            }
            // Item bag: status panel, item list with counts and description, then either a tab
            // cursor or the action cursor with member arrows.
            case 4: { // 道具
                Draw.drawNumber(
                    graphics,
                    coinImage,
                    ((GameCanvas) display).session.money,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 22),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 22),
                    coinImage.getWidth() / 10,
                    coinImage.getHeight(),
                    Graphics.TOP | Graphics.RIGHT
                );
                // Same status panel as frame set 0, drawn for the member who would use the item.
                Actor s = (Actor) ((GameCanvas) display).session.actors.elementAt(selectedIndex);

                int maxHp0 = s.getStat(2, 3);
                int currentHp0 = s.getStat(3, 0);
                int maxMp0 = s.getStat(4, 3);
                int currentMp0 = s.getStat(5, 0);
                int expNeeded0 = ExpTable.expRequired[s.getStat(0, 0)];
                int exp0 = s.getStat(1, 0);

                int hpLen = currentHp0 * 100 / maxHp0 * hpBarImage.getWidth() / 100;
                int mpLen = currentMp0 * 100 / maxMp0 * mpBarImage.getWidth() / 100;
                int expLen = exp0 * 100 / expNeeded0 * expBarImage.getWidth() / 100;

                stageAnims[selectedIndex].draw(
                    graphics,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 0),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 0));
                Draw.drawNumber(graphics, digitImage,
                    s.getStat(0, 0), // 等级
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 1),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 1),
                    digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(slotImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 2), originY + mainAnim.pointY(mainAnim.currentFrame(), 2), Graphics.TOP | Graphics.LEFT); // 右侧框
                graphics.drawImage(slotImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 3), originY + mainAnim.pointY(mainAnim.currentFrame(), 3), Graphics.TOP | Graphics.LEFT); // 右侧框

                graphics.drawImage(starImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 6), originY + mainAnim.pointY(mainAnim.currentFrame(), 6), Graphics.TOP | Graphics.LEFT);

                // 图片填色
                graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 2),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 2),
                    hpLen,
                    hpBarImage.getHeight());              // 红色血条
                graphics.drawImage(hpBarImage,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 2),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 2),
                    Graphics.TOP | Graphics.LEFT);

                graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 3),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 3),
                    mpLen,
                    mpBarImage.getHeight());              // 蓝色条
                graphics.drawImage(mpBarImage,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 3),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 3),
                    Graphics.TOP | Graphics.LEFT);

                graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 6),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 6),
                    expLen,
                    expBarImage.getHeight());              // 经验条
                graphics.drawImage(expBarImage,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 6),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 6),
                    Graphics.TOP | Graphics.LEFT);
                Draw.drawBar(graphics, digitImage, currentHp0, maxHp0,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 4),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 4),
                    digitImage.getWidth() / 11, digitImage.getHeight());
                Draw.drawBar(graphics, digitImage, currentMp0, maxMp0,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 5),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 5),
                    digitImage.getWidth() / 11, digitImage.getHeight());
                Draw.drawBar(graphics, digitImage, exp0, expNeeded0,
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 7),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 7),
                    digitImage.getWidth() / 11, digitImage.getHeight());
                Draw.drawNumber(graphics, digitImage, s.getStat(6, 0) + s.getStat(6, 3),
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 8),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 8),
                    digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                Draw.drawNumber(graphics, digitImage, s.getStat(7, 0) + s.getStat(7, 3),
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 9),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 9),
                    digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                Draw.drawNumber(graphics, digitImage, s.getStat(8, 0) + s.getStat(8, 3),
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 10),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 10),
                    digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                Draw.drawNumber(graphics, digitImage, s.getStat(9, 0) + s.getStat(9, 3),
                    originX + mainAnim.pointX(mainAnim.currentFrame(), 11),
                    originY + mainAnim.pointY(mainAnim.currentFrame(), 11),
                    digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);

                // An empty list skips rows, cursor and description, because the description reads
                // the highlighted element.
                if (listItems.size() != 0) {
                    int listX = originX + mainAnim.rectX(mainAnim.currentFrame(), 0);
                    int listY = originY + mainAnim.rectY(mainAnim.currentFrame(), 0);
                    int listWidth = mainAnim.rectWidth(mainAnim.currentFrame(), 0);
                    int listHeight = mainAnim.rectHeight(mainAnim.currentFrame(), 0);
                    int maxRows = listHeight / 20;
                    graphics.setColor(0xFFFFFF);
                    graphics.setClip(listX, listY, listWidth, listHeight);

                    // Rows run from scrollOffset to whichever comes first: the rows that fit or
                    // the end of listItems.
                    for (int idx = scrollOffset; idx < maxRows + scrollOffset && idx < listItems.size(); idx++) {
                        graphics.setClip(
                            listX - iconImage.getWidth() / 15,
                            listY + (20 - iconImage.getHeight()) / 2,
                            iconImage.getWidth() / 15,
                            iconImage.getHeight());
                        graphics.drawImage(
                            iconImage,
                            listX - iconImage.getWidth() / 15 - iconImage.getWidth() / 15 * ((ItemInfo) listItems.elementAt(idx)).frameIds[0],
                            listY + (20 - iconImage.getHeight()) / 2,
                            Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawString(((ItemInfo) listItems.elementAt(idx)).title, listX, listY, Graphics.TOP | Graphics.LEFT);
                        // The count is right-aligned on the list's right edge.
                        graphics.drawString(String.valueOf(((ItemInfo) listItems.elementAt(idx)).count), listX + listWidth, listY, Graphics.TOP | Graphics.RIGHT);
                        listY += 20;
                    }

                    listY = originY + mainAnim.rectY(mainAnim.currentFrame(), 0);
                    cursorAnim.draw(graphics, listX, listY + rowOffset * 20);
                    int detailX = originX + mainAnim.rectX(mainAnim.currentFrame(), 1);
                    int detailY = originY + mainAnim.rectY(mainAnim.currentFrame(), 1);
                    int detailWidth = mainAnim.rectWidth(mainAnim.currentFrame(), 1);
                    int detailHeight = mainAnim.rectHeight(mainAnim.currentFrame(), 1);
                    int charsPerLine = detailWidth / GameCanvas.charWidth;
                    String detailed;
                    // The highlighted item's description is wrapped into the detail rectangle
                    // without scrolling.
                    if ((detailed = ((ItemInfo) listItems.elementAt(scrollOffset + rowOffset)).description) != null) {
                        graphics.setColor(0xFFFFFF);
                        graphics.setClip(detailX, detailY, detailWidth, detailHeight);
                        for (int idx = 0; idx < detailed.length(); idx++) {
                            graphics.drawChar(detailed.charAt(idx), detailX + idx % charsPerLine * GameCanvas.charWidth, detailY + idx / charsPerLine * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                graphics.setClip(0, 0, 240, 320);
                // The tab cursor shows while browsing; once an item is open, the action cursor at
                // points 17-19 and the member arrows show instead.
                if (selectedHero == null && detailItem == null) {
                    cursorAnim.draw(graphics,
                        originX + mainAnim.pointX(mainAnim.currentFrame(), 14 + tabIndex) + cursorAnim.frameWidth(cursorAnim.currentFrame()) / 2,
                        originY + mainAnim.pointY(mainAnim.currentFrame(), 14 + tabIndex) - cursorAnim.frameHeight(cursorAnim.currentFrame()) / 2);  // 上选择框
                } else if (selectedHero == null && detailItem != null) {
                    cursorAnim.draw(graphics,
                        originX + mainAnim.pointX(mainAnim.currentFrame(), 17 + cursor) + cursorAnim.frameWidth(cursorAnim.currentFrame()) / 2,
                        originY + mainAnim.pointY(mainAnim.currentFrame(), 17 + cursor) - cursorAnim.frameHeight(cursorAnim.currentFrame()) / 2);
                    graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 12),
                        originY + mainAnim.pointY(mainAnim.currentFrame(), 12),
                        arrowImage.getHeight(),
                        arrowImage.getHeight());
                    graphics.drawImage(arrowImage,
                        originX + mainAnim.pointX(mainAnim.currentFrame(), 12) - (arrowImage.getHeight() << 1),
                        originY + mainAnim.pointY(mainAnim.currentFrame(), 12),
                        Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 13),
                        originY + mainAnim.pointY(mainAnim.currentFrame(), 13),
                        arrowImage.getHeight(),
                        arrowImage.getHeight());
                    graphics.drawImage(arrowImage,
                        originX + mainAnim.pointX(mainAnim.currentFrame(), 13) - arrowImage.getHeight() * 3,
                        originY + mainAnim.pointY(mainAnim.currentFrame(), 13),
                        Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            // Shared by mode 1 and mode 7: status panel, a heading chosen by mode, and the entries
            // rows with the list cursor.
            case 5: { // 商品列表 / 音乐设置
                Actor actor5 = (Actor) ((GameCanvas) display).session.actors.elementAt(selectedIndex);
                int maxHp1 = actor5.getStat(2, 3);
                int currentHp1 = actor5.getStat(3, 0);
                int maxMp1 = actor5.getStat(4, 3);
                int currentMp1 = actor5.getStat(5, 0);
                int expNeeded2 = ExpTable.expRequired[actor5.getStat(0, 0)];
                int exp1 = actor5.getStat(1, 0);

                int hpLen = currentHp1 * 100 / maxHp1 * hpBarImage.getWidth() / 100;
                int mpLen = currentMp1 * 100 / maxMp1 * mpBarImage.getWidth() / 100;
                int expLen = exp1 * 100 / expNeeded2 * expBarImage.getWidth() / 100;
                stageAnims[selectedIndex].draw(graphics, originX + mainAnim.pointX(mainAnim.currentFrame(), 0), originY + mainAnim.pointY(mainAnim.currentFrame(), 0));
                Draw.drawNumber(graphics, digitImage, actor5.getStat(0, 0), originX + mainAnim.pointX(mainAnim.currentFrame(), 1), originY + mainAnim.pointY(mainAnim.currentFrame(), 1), digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(slotImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 2), originY + mainAnim.pointY(mainAnim.currentFrame(), 2), Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(slotImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 3), originY + mainAnim.pointY(mainAnim.currentFrame(), 3), Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(starImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 6), originY + mainAnim.pointY(mainAnim.currentFrame(), 6), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 2), originY + mainAnim.pointY(mainAnim.currentFrame(), 2), hpLen, hpBarImage.getHeight());
                graphics.drawImage(hpBarImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 2), originY + mainAnim.pointY(mainAnim.currentFrame(), 2), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 3), originY + mainAnim.pointY(mainAnim.currentFrame(), 3), mpLen, mpBarImage.getHeight());
                graphics.drawImage(mpBarImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 3), originY + mainAnim.pointY(mainAnim.currentFrame(), 3), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(originX + mainAnim.pointX(mainAnim.currentFrame(), 6), originY + mainAnim.pointY(mainAnim.currentFrame(), 6), expLen, expBarImage.getHeight());
                graphics.drawImage(expBarImage, originX + mainAnim.pointX(mainAnim.currentFrame(), 6), originY + mainAnim.pointY(mainAnim.currentFrame(), 6), Graphics.TOP | Graphics.LEFT);
                Draw.drawBar(graphics, digitImage, currentHp1, maxHp1, originX + mainAnim.pointX(mainAnim.currentFrame(), 4), originY + mainAnim.pointY(mainAnim.currentFrame(), 4), digitImage.getWidth() / 11, digitImage.getHeight());
                Draw.drawBar(graphics, digitImage, currentMp1, maxMp1, originX + mainAnim.pointX(mainAnim.currentFrame(), 5), originY + mainAnim.pointY(mainAnim.currentFrame(), 5), digitImage.getWidth() / 11, digitImage.getHeight());
                Draw.drawBar(graphics, digitImage, exp1, expNeeded2, originX + mainAnim.pointX(mainAnim.currentFrame(), 7), originY + mainAnim.pointY(mainAnim.currentFrame(), 7), digitImage.getWidth() / 11, digitImage.getHeight());
                Draw.drawNumber(graphics, digitImage, actor5.getStat(6, 0) + actor5.getStat(6, 3), originX + mainAnim.pointX(mainAnim.currentFrame(), 8), originY + mainAnim.pointY(mainAnim.currentFrame(), 8), digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                Draw.drawNumber(graphics, digitImage, actor5.getStat(7, 0) + actor5.getStat(7, 3), originX + mainAnim.pointX(mainAnim.currentFrame(), 9), originY + mainAnim.pointY(mainAnim.currentFrame(), 9), digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                Draw.drawNumber(graphics, digitImage, actor5.getStat(8, 0) + actor5.getStat(8, 3), originX + mainAnim.pointX(mainAnim.currentFrame(), 10), originY + mainAnim.pointY(mainAnim.currentFrame(), 10), digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                Draw.drawNumber(graphics, digitImage, actor5.getStat(9, 0) + actor5.getStat(9, 3), originX + mainAnim.pointX(mainAnim.currentFrame(), 11), originY + mainAnim.pointY(mainAnim.currentFrame(), 11), digitImage.getWidth() / 11, digitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                // The heading follows mode; modes 1 and 7 both use this frame set.
                if (mode == 1) {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("请选择商品", originX + mainAnim.pointX(mainAnim.currentFrame(), 14), originY + mainAnim.pointY(mainAnim.currentFrame(), 14) - GameCanvas.lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
                } else if (mode == 7) {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("音乐设置", originX + mainAnim.pointX(mainAnim.currentFrame(), 14), originY + mainAnim.pointY(mainAnim.currentFrame(), 14) - GameCanvas.lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
                }

                int listX = originX + mainAnim.rectX(mainAnim.currentFrame(), 0);
                int listY = originY + mainAnim.rectY(mainAnim.currentFrame(), 0);
                int listWidth = mainAnim.rectWidth(mainAnim.currentFrame(), 0);
                int listHeight = mainAnim.rectHeight(mainAnim.currentFrame(), 0);
                int maxLines = listHeight / 20;
                graphics.setColor(0xFFFFFF);
                graphics.setClip(listX, listY, listWidth, listHeight);

                // Each entries row supplies an icon frame parsed from field 0, which must be a
                // decimal integer, a title from field 2 and right-aligned text from field 3.
                for (int idx = scrollOffset; idx < maxLines + scrollOffset && idx < entries.size(); idx++) {
                    int iconId = Integer.parseInt(((String[]) entries.elementAt(idx))[0]);
                    String titleText = ((String[]) entries.elementAt(idx))[2];
                    String priceText = ((String[]) entries.elementAt(idx))[3];

                    graphics.setClip(
                        listX - iconImage.getWidth() / 15,
                        listY + (20 - iconImage.getHeight()) / 2,
                        iconImage.getWidth() / 15,
                        iconImage.getHeight());
                    graphics.drawImage(
                        iconImage,
                        listX - iconImage.getWidth() / 15 - iconImage.getWidth() / 15 * iconId,
                        listY + (20 - iconImage.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawString(titleText, listX, listY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(priceText, listX + listWidth, listY, Graphics.TOP | Graphics.RIGHT);
                    listY += 20;
                }

                listY = originY + mainAnim.rectY(mainAnim.currentFrame(), 0);
                // Cursor placed from the list top and rowOffset, as in the other lists.
                cursorAnim.draw(graphics, listX, listY + rowOffset * 20);
                break;
            }
            // Music on/off label centred at point 0, chosen by musicOn.
            case 7: // 游戏音乐开关
                graphics.setColor(0xFFFFFF);
                if (musicOn) {
                    graphics.drawString("游戏音乐：开",
                        originX + mainAnim.pointX(mainAnim.currentFrame(), 0),
                        originY + mainAnim.pointY(mainAnim.currentFrame(), 0) - GameCanvas.lineHeight / 2,
                        Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString("游戏音乐：关",
                        originX + mainAnim.pointX(mainAnim.currentFrame(), 0),
                        originY + mainAnim.pointY(mainAnim.currentFrame(), 0) - GameCanvas.lineHeight / 2,
                        Graphics.TOP | Graphics.HCENTER);
                }
                break;
            default:
                break;
        }

        // Only mode 7 adds an overlay, the volume widget at (0, 30); every other mode ends here.
        switch (mode) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                Draw.drawVolume(graphics, 0, 30);
                break;
            default:
                break;
        }
    }

    /**
     * Advances the layout animation every tick and the cursor animation for frame sets 0 to 6;
     * before start creates mainAnim nothing moves.
     */
    public final void update() {
        if (mainAnim != null) {
            mainAnim.update();

            switch (mainAnim.getAnim()) {
                case 0:
                    cursorAnim.update();
                    break;
                case 1:
                    cursorAnim.update();
                    break;
                case 2:
                    cursorAnim.update();
                    break;
                case 3:
                    cursorAnim.update();
                    break;
                case 4:
                    cursorAnim.update();
                    break;
                case 5:
                    cursorAnim.update();
                    break;
                case 6:
                    cursorAnim.update();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * All menu actions happen on key release. The mode switch hands the key to the current screen,
     * which moves cursors, swaps mainAnim's frame set when changing screens, edits session data,
     * and queues session commands for messages, purchase scripts and triggers.
     */
    public final void keyReleased(int key) {
        // The release is dropped if the session is busy, commands are pending, or the key went
        // down while busy. Clearing keyWhileBusy here skips only that one release, so a key that
        // closes a message box does not also act on the menu.
        if (((GameCanvas) display).session.busy || ((GameCanvas) display).session.commandQueue.size() > 0 || keyWhileBusy) {
            keyWhileBusy = false;
            return;
        }

        // -6: 左软键(确定), -7: 右软键(返回)
        int action = gameAction(key);
        // Filled only in the refine paths, which search the actors for the one with id 1.
        Actor activeHero = null;
        switch (mode) {
            case 0:
                switch (action) {
                    // Back from the main menu queues a stage command with arguments 4 and 0
                    // instead of changing mode here.
                    case -7:
                        ((GameCanvas) display).session.queueCommands(new String[]{"stage", String.valueOf(4), "0"}, false);
                        break;
                    case -6:
                    case Canvas.FIRE:
                        // The label index is cursor + pageOffset, so these cases follow the order
                        // of mainMenuLabels.
                        switch (cursor + pageOffset) {
                            case 0:
                                // Reads SMS-Intro31 to SMS-Intro50 from the application
                                // properties, stopping at the first absent key.
                                for (int chapterOffset = 31; chapterOffset < 51; chapterOffset++) {
                                    String introLine;
                                    // Each value holds four fields: three ended by single spaces
                                    // and the last ended by ';'. E.g. "3 x Name 100;" splits into
                                    // "3", "x", "Name" and "100"; the value must contain those
                                    // separators.
                                    if ((introLine = Midlet.getProperty(new StringBuffer().append("SMS-Intro").append(chapterOffset).toString())) != null) {
                                        introCount++;
                                        int delim = introLine.indexOf(' ');
                                        int delim2 = introLine.indexOf(' ', delim + 1);
                                        int delim3 = introLine.indexOf(' ', delim2 + 1);
                                        int semicolon = introLine.indexOf(';');
                                        String[] parts = {
                                            introLine.substring(0, delim),
                                            introLine.substring(delim + 1, delim2),
                                            introLine.substring(delim2 + 1, delim3),
                                            introLine.substring(delim3 + 1, semicolon)
                                        };
                                        entries.addElement(parts);
                                    } else {
                                        break;
                                    }
                                }
                                // Frame set 5 draws the entries list for mode 1.
                                mode = 1;
                                mainAnim.setAnim(5);
                                return;
                            // Catalogue: rebuild the slot table for category 0, load the socket
                            // overlays for the current slot, and clear any open weapon.
                            case 1: {
                                mode = 2;
                                int u = 0;

                                for (int idx = 0; idx < equippedIds.length; idx++) {
                                    equippedIds[idx] = -1;
                                }

                                // Scans ItemDef ids 0 to 24, stopping at the first missing one,
                                // and fills slots in scan order; the byte cast stores each id as a
                                // byte.
                                for (int idx = 0; idx < 25 && DataTables.getItemDef(idx) != null; idx++) {
                                    if (DataTables.getItemDef(idx).category == 0) {
                                        equippedIds[u] = (byte) DataTables.getItemDef(idx).id;
                                        u++;
                                    }
                                }

                                if (equippedIds[0] != -1 && discoveredFlags[0][0] != 0) {
                                    try {
                                        socketImages[0] = null;
                                        // Each overlay is cleared before its load, so a failed
                                        // load leaves null rather than the image of a previously
                                        // shown weapon.
                                        socketImages[0] = Image.createImage(new StringBuffer().append("/sbp_").append(DataTables.getItemDef(equippedIds[scrollOffset]).critRate).append(".png").toString());
                                        socketImages[1] = null;
                                        socketImages[1] = Image.createImage(new StringBuffer().append("/sfp_").append(DataTables.getItemDef(equippedIds[scrollOffset]).evasion).append(".png").toString());
                                    } catch (Exception ignored) {
                                    }
                                } else {
                                    socketImages[0] = null;
                                    socketImages[1] = null;
                                }

                                selectedEquipment = null;
                                cursor = 0;
                                tabIndex = 0;
                                // Frame set 1 is the catalogue layout; cursor and tab start at 0.
                                mainAnim.setAnim(1);
                                return;
                            }
                            case 2:
                                // The upgrade screen opens with textScroll at 60 so the first
                                // description holds still.
                                textScroll = 60;
                                mode = 4;
                                mainAnim.setAnim(3);
                                return;
                            case 3:
                                mode = 5;
                                tabIndex = 0;
                                mainAnim.setAnim(4);
                                // The bag opens on group 0, the same array as the first entry of
                                // lists in mode 5.
                                DataTables.fillList(new short[]{0, 1, 2, 3, 4, 5, 6, 7}, listItems, 0);
                                return;
                            case 4:
                                mode = 6;
                                // The system menu reuses frame set 0; paint switches labels
                                // because mode is now 6.
                                mainAnim.setAnim(0);
                                cursor = 0;
                                pageOffset = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Moving above the top row scrolls the labels back one step while keeping
                    // cursor in 0-3.
                    case Canvas.UP:
                        cursor--;
                        if (cursor < 0) {
                            cursor = 0;
                            if (pageOffset > 0) {
                                pageOffset--;
                            }
                        }
                        break;
                    // LEFT/RIGHT cycle the status panel's member with wraparound over the actor
                    // count.
                    case Canvas.LEFT:
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = ((GameCanvas) display).session.actors.size() - 1;
                        }
                        break;
                    case Canvas.RIGHT:
                        selectedIndex++;
                        if (selectedIndex > ((GameCanvas) display).session.actors.size() - 1) {
                            selectedIndex = 0;
                        }
                        break;
                    // Moving past row 3 scrolls instead: pageOffset + 3 < 4 lets it rise from 0 to
                    // 1 only, so label index 4 is the last reachable.
                    case Canvas.DOWN:
                        cursor++;
                        if (cursor > 3) {
                            cursor = 3;
                            if (pageOffset + cursor < mainMenuLabels.length - 1) {
                                pageOffset++;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Property list: fire stores the selected row in session.selectedStage and queues
            // trigger 200 plus that row, e.g. trigger 202 for row 2.
            case 1:
                switch (action) {
                    case -7:
                        // Leaving discards the rows so the next opening reloads them from the
                        // properties.
                        entries.removeAllElements();
                        introCount = 0;
                        mode = 0;
                        cursor = 0;
                        scrollOffset = 0;
                        rowOffset = 0;
                        mainAnim.setAnim(0);
                        break;
                    case -6:
                    case Canvas.FIRE:
                        ((GameCanvas) display).session.selectedStage = rowOffset + scrollOffset;
                        ((GameCanvas) display).session.queueCommands(new String[]{"trigger", new StringBuffer().append("").append(200 + ((GameCanvas) display).session.selectedStage).toString()}, false);
                        return;
                    case Canvas.UP:
                        // Up moves the highlight while it is not on the top visible row or nothing
                        // is scrolled; on the top row with scrollOffset > 0 it scrolls instead.
                        if (rowOffset != 0 || scrollOffset <= 0) {
                            rowOffset--;
                            rowOffset = rowOffset < 0 ? 0 : rowOffset;
                        } else {
                            scrollOffset--;
                        }
                        return;
                    case Canvas.DOWN: {
                        // maxRows is the last visible row index. With a 100-pixel rectangle it is
                        // 4: on row 4 with entries below, the list scrolls; with more than 4
                        // entries the row rises to 4; with 3 entries it stops at 2.
                        int maxRows = mainAnim.rectHeight(mainAnim.currentFrame(), 0) / 20 - 1;
                        if (rowOffset == maxRows && scrollOffset + rowOffset < entries.size() - 1) {
                            scrollOffset++;
                        } else if (entries.size() > maxRows) {
                            rowOffset++;
                            rowOffset = rowOffset > maxRows ? maxRows : rowOffset;
                        } else {
                            rowOffset++;
                            rowOffset = rowOffset > entries.size() - 1 ? entries.size() - 1 : rowOffset;
                        }
                        return;
                    }
                    default:
                        break;
                }
                break;
            // The catalogue has two states: with selectedEquipment null the keys browse slots and
            // categories; with it set, the cursor picks back, refine, equip, sell or the
            // description page.
            case 2:
                if (selectedEquipment == null) {
                    switch (action) {
                        case -7:
                            mode = 0;
                            // cursor = 1 - pageOffset puts the main menu highlight back on the
                            // catalogue label: row 1 when unscrolled, row 0 when pageOffset is 1.
                            cursor = 1 - pageOffset;
                            scrollOffset = 0;
                            mainAnim.setAnim(0);
                            return;
                        case -6:
                        case Canvas.FIRE:
                            // Undiscovered slots cannot be opened; a message is queued instead.
                            if (discoveredFlags[tabIndex][scrollOffset] == 0) {
                                ((GameCanvas) display).session.queueCommands(new String[]{"info", "未知物品！\\n无法使用！"}, false);
                                return;
                            }
                            ItemDef def;
                            // Opens the ItemDef whose id matches the slot; an empty slot (-1)
                            // matches nothing, so selectedEquipment stays null.
                            for (int idx = 0; idx < 25 && (def = DataTables.getItemDef(idx)) != null; idx++) {
                                if (def.id == equippedIds[scrollOffset]) {
                                    selectedEquipment = def;
                                }
                            }
                            break;
                        case Canvas.UP:
                            // Slots wrap from 0 to 4 and back; every move reloads or clears the
                            // socket overlays for the new slot and returns.
                            scrollOffset--;
                            if (scrollOffset < 0) {
                                scrollOffset = 4;
                            }
                            if (equippedIds[scrollOffset] != -1 && discoveredFlags[tabIndex][scrollOffset] != 0) {
                                try {
                                    socketImages[0] = null;
                                    socketImages[0] = Image.createImage(new StringBuffer().append("/sbp_").append(DataTables.getItemDef(equippedIds[scrollOffset]).critRate).append(".png").toString());
                                    socketImages[1] = null;
                                    socketImages[1] = Image.createImage(new StringBuffer().append("/sfp_").append(DataTables.getItemDef(equippedIds[scrollOffset]).evasion).append(".png").toString());
                                    return;
                                } catch (Exception ignored) {
                                    return;
                                }
                            }
                            socketImages[0] = null;
                            socketImages[1] = null;
                            return;
                        case Canvas.LEFT: {
                            // Category changes wrap over 0-4, rebuild the five slots for the new
                            // category and reload the overlays for the same slot index.
                            tabIndex--;
                            if (tabIndex < 0) {
                                tabIndex = 4;
                            }
                            int count = 0;

                            for (int idx = 0; idx < equippedIds.length; idx++) {
                                equippedIds[idx] = -1;
                            }

                            for (int idx = 0; idx < 25 && DataTables.getItemDef(idx) != null; idx++) {
                                if (DataTables.getItemDef(idx).category == tabIndex) {
                                    equippedIds[count] = (byte) DataTables.getItemDef(idx).id;
                                    count++;
                                }
                            }

                            if (equippedIds[scrollOffset] != -1 && discoveredFlags[tabIndex][scrollOffset] != 0) {
                                try {
                                    socketImages[0] = null;
                                    socketImages[0] = Image.createImage(new StringBuffer().append("/sbp_").append(DataTables.getItemDef(equippedIds[scrollOffset]).critRate).append(".png").toString());
                                    socketImages[1] = null;
                                    socketImages[1] = Image.createImage(new StringBuffer().append("/sfp_").append(DataTables.getItemDef(equippedIds[scrollOffset]).evasion).append(".png").toString());
                                    return;
                                } catch (Exception ignored) {
                                    return;
                                }
                            }
                            socketImages[0] = null;
                            socketImages[1] = null;
                            return;
                        }
                        case Canvas.RIGHT: {
                            // Same as LEFT in the other direction: wrap, rebuild the slots, reload
                            // the overlays.
                            tabIndex++;
                            if (tabIndex > 4) {
                                tabIndex = 0;
                            }
                            int count = 0;

                            for (int idx = 0; idx < equippedIds.length; idx++) {
                                equippedIds[idx] = -1;
                            }

                            for (int idx = 0; idx < 25 && DataTables.getItemDef(idx) != null; idx++) {
                                if (DataTables.getItemDef(idx).category == tabIndex) {
                                    equippedIds[count] = (byte) DataTables.getItemDef(idx).id;
                                    count++;
                                }
                            }

                            if (equippedIds[scrollOffset] != -1 && discoveredFlags[tabIndex][scrollOffset] != 0) {
                                try {
                                    socketImages[0] = null;
                                    socketImages[0] = Image.createImage(new StringBuffer().append("/sbp_").append(DataTables.getItemDef(equippedIds[scrollOffset]).critRate).append(".png").toString());
                                    socketImages[1] = null;
                                    socketImages[1] = Image.createImage(new StringBuffer().append("/sfp_").append(DataTables.getItemDef(equippedIds[scrollOffset]).evasion).append(".png").toString());
                                    return;
                                } catch (Exception ignored) {
                                    return;
                                }
                            }
                            socketImages[0] = null;
                            socketImages[1] = null;
                            return;
                        }
                        case Canvas.DOWN:
                            // Down wraps the slot from 4 to 0 and refreshes the overlays as UP
                            // does.
                            scrollOffset++;
                            if (scrollOffset > 4) {
                                scrollOffset = 0;
                            }
                            if (equippedIds[scrollOffset] != -1 && discoveredFlags[tabIndex][scrollOffset] != 0) {
                                try {
                                    socketImages[0] = null;
                                    socketImages[0] = Image.createImage(new StringBuffer().append("/sbp_").append(DataTables.getItemDef(equippedIds[scrollOffset]).critRate).append(".png").toString());
                                    socketImages[1] = null;
                                    socketImages[1] = Image.createImage(new StringBuffer().append("/sfp_").append(DataTables.getItemDef(equippedIds[scrollOffset]).evasion).append(".png").toString());
                                    return;
                                } catch (Exception ignored) {
                                    return;
                                }
                            }
                            socketImages[0] = null;
                            socketImages[1] = null;
                            return;
                        default:
                            break;
                    }
                    return;
                }
                // With a weapon open, the action list wraps over rows 0-4.
                switch (action) {
                    case -7:
                        mode = 0;
                        // Back from an open weapon also clears the tab and the open weapon before
                        // returning to the main menu.
                        cursor = 1 - pageOffset;
                        scrollOffset = 0;
                        tabIndex = 0;
                        selectedEquipment = null;
                        mainAnim.setAnim(0);
                        return;
                    case -6:
                    case Canvas.FIRE:
                        // refineCost is cleared on every confirm, so the description action (row
                        // 4) opens the confirmation page with refineCost 0.
                        refineCost = 0;
                        boolean enough = true;
                        switch (cursor) {
                            case 0:
                                selectedEquipment = null;
                                cursor = 0;
                                return;
                            case 1: {
                                // A weapon with no material of any kind cannot be refined.
                                if (selectedEquipment.materialWeaponId == -1 && selectedEquipment.materialItemId1 == -1 && selectedEquipment.materialItemId2 == -1) {
                                    ((GameCanvas) display).session.queueCommands(new String[]{"info", "此刀唯一！\\n无法炼化！"}, false);
                                    return;
                                }
                                // costs collects the price of each missing material: the material
                                // weapon's value and the item materials' prices; present materials
                                // add 0.
                                int[] costs = new int[3];
                                if (selectedEquipment.materialWeaponId != -1 && DataTables.getItemDef(selectedEquipment.materialWeaponId).flags == 0) {
                                    enough = false;
                                    costs[0] = DataTables.getItemDef(selectedEquipment.materialWeaponId).value;
                                }
                                if (selectedEquipment.materialItemId1 != -1 && !DataTables.checkItem(selectedEquipment.materialItemId1, 1)) {
                                    enough = false;
                                    costs[1] = DataTables.getItemInfo(selectedEquipment.materialItemId1).price;
                                }
                                if (selectedEquipment.materialItemId2 != -1 && !DataTables.checkItem(selectedEquipment.materialItemId2, 1)) {
                                    enough = false;
                                    costs[2] = DataTables.getItemInfo(selectedEquipment.materialItemId2).price;
                                }
                                // All materials present: only refineFee is charged. If money is
                                // short, a scripted exchange is queued instead: a prompt, a ptext
                                // 1 41 step, a sendmsg, then on result 1 a grant of 50000 money
                                // with messages and on result 0 a failure message, closed by end
                                // markers.
                                if (enough) {
                                    if (((GameCanvas) display).session.money < selectedEquipment.refineFee) {
                                        ((GameCanvas) display).session.queueCommands(new String[]{"info", "金钱不足，请换取！"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"ptext", "1", "41"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"if", "result=1"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"sendmsg", "21", "1", "0"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"if", "result=1"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"info", "发送成功！\\n得到50000两"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"info", "请及时保存游戏"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"money", "50000"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"end"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"if", "result=0"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"info", "短信未发送\\n无法换取！"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"end"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"end"}, false);
                                        return;
                                    }
                                    // Refining adds one owned copy, charges the fee and consumes
                                    // one of each material.
                                    selectedEquipment.flags++;
                                    ((GameCanvas) display).session.money -= selectedEquipment.refineFee;

                                    if (selectedEquipment.materialWeaponId != -1) {
                                        // A material weapon is consumed by lowering its owned
                                        // count, item materials through addItem with -1.
                                        DataTables.getItemDef(selectedEquipment.materialWeaponId).flags--;
                                    }
                                    if (selectedEquipment.materialItemId1 != -1) {
                                        DataTables.addItem(selectedEquipment.materialItemId1, -1);
                                    }
                                    if (selectedEquipment.materialItemId2 != -1) {
                                        DataTables.addItem(selectedEquipment.materialItemId2, -1);
                                    }
                                    // 找到主角
                                    for (int idx = 0; idx < ((GameCanvas) display).session.actors.size(); idx++) {
                                        // Stops at the first actor with id 1; if none has it,
                                        // activeHero is left as the last actor.
                                        activeHero = (Actor) ((GameCanvas) display).session.actors.elementAt(idx);
                                        if (activeHero.id == 1) {
                                            break;
                                        }
                                    }

                                    // Skills count as known when a title matches; the hero's list
                                    // is read up to its first 0, so the weapon's skill is learned
                                    // only once.
                                    boolean learned = selectedEquipment.skillId == -1;
                                    for (int idx = 0; !learned && idx < activeHero.skillIds.length && activeHero.skillIds[idx] != 0; idx++) {
                                        if (DataTables.getItemInfo(activeHero.skillIds[idx]).title.equals(DataTables.getItemInfo(selectedEquipment.skillId).title)) {
                                            learned = true;
                                            break;
                                        }
                                    }

                                    ((GameCanvas) display).session.queueCommands(new String[]{"info", "炼化成功！"}, false);
                                    // learnSkill targets actor id 1 directly; the message names
                                    // the newly learned skill.
                                    if (!learned) {
                                        ((GameCanvas) display).session.learnSkill(1, selectedEquipment.skillId);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"info", new StringBuffer().append("习得\\n").append(DataTables.getItemInfo(selectedEquipment.skillId).title).append("！").toString()}, false);
                                    }
                                    return;
                                }
                                // With materials missing the total goes to refineCost. E.g. a
                                // missing weapon valued 300 and a missing item priced 50 with
                                // refineFee 200 give 550, confirmed on the mode-3 page.
                                refineCost += costs[0] + costs[1] + costs[2] + selectedEquipment.refineFee;
                                cursor = 0;
                                mainAnim.setAnim(2);
                                mode = 3;
                                return;
                            }
                            // Equipping needs an owned copy, the member's classId matching the
                            // weapon's, and a level at least requiredLevel.
                            case 2:
                                if (selectedEquipment.flags > 0) {
                                    Actor targetActor = (Actor) ((GameCanvas) display).session.actors.elementAt(selectedIndex);

                                    if (targetActor.classId != selectedEquipment.classId) {
                                        Actor otherHero = null;

                                        // An actor of the weapon's class is looked up only to name
                                        // it in the message; with none found, nothing is queued.
                                        for (int idx = 0; idx < ((GameCanvas) display).session.actors.size(); idx++) {
                                            if (((Actor) ((GameCanvas) display).session.actors.elementAt(idx)).classId == selectedEquipment.classId) {
                                                otherHero = (Actor) ((GameCanvas) display).session.actors.elementAt(idx);
                                                break;
                                            }
                                        }

                                        if (otherHero != null) {
                                            ((GameCanvas) display).session.queueCommands(new String[]{"info", new StringBuffer().append("只有").append(otherHero.className).append("可装备！").toString()}, false);
                                        }
                                        return;
                                    }
                                    // Stat 0 column 0 is the level, as in the panel.
                                    if (targetActor.getStat(0, 0) < selectedEquipment.requiredLevel) {
                                        ((GameCanvas) display).session.queueCommands(new String[]{"info", "等级不足，无法装备！"}, false);
                                        return;
                                    }
                                    // Equipping leaves the owned count unchanged.
                                    targetActor.equip(selectedEquipment, true);
                                    ((GameCanvas) display).session.queueCommands(new String[]{"info", "装备成功！"}, false);
                                    return;
                                }
                                ((GameCanvas) display).session.queueCommands(new String[]{"info", "数量不足，无法装备！"}, false);
                                return;
                            // Selling pays value / 10, e.g. 125 for value 1250, and removes one
                            // owned copy; weapons without materials are kept.
                            case 3:
                                if (selectedEquipment.flags > 0) {
                                    if (selectedEquipment.materialWeaponId == -1 && selectedEquipment.materialItemId1 == -1 && selectedEquipment.materialItemId2 == -1) {
                                        ((GameCanvas) display).session.queueCommands(new String[]{"info", "此刀唯一！\\n无法出售！"}, false);
                                        return;
                                    }
                                    selectedEquipment.flags--;
                                    ((GameCanvas) display).session.money += selectedEquipment.value / 10;
                                    ((GameCanvas) display).session.queueCommands(new String[]{"info", "出售成功！"}, false);
                                    return;
                                }
                                ((GameCanvas) display).session.queueCommands(new String[]{"info", "没有可出售的刀了！"}, false);
                                return;
                            // Description page: frame set 2 with refineCost 0, so paint shows the
                            // weapon's description.
                            case 4:
                                cursor = 0;
                                mainAnim.setAnim(2);
                                mode = 3;
                                return;
                            default:
                                return;
                        }
                    case Canvas.UP:
                        // The action cursor wraps over rows 0-4 both ways.
                        cursor--;
                        if (cursor < 0) {
                            cursor = 4;
                        }
                        return;
                    case Canvas.DOWN:
                        cursor++;
                        if (cursor > 4) {
                            cursor = 0;
                        }
                        return;
                    default:
                        break;
                }
                return;
            // Confirmation page. With refineCost above 0, row 0 pays and refines and row 1
            // returns; with refineCost 0, both rows return to the catalogue with the cursor on row
            // 3.
            case 3:
                switch (action) {
                    case -7:
                        mode = 0;
                        cursor = 1 - pageOffset;
                        scrollOffset = 0;
                        selectedEquipment = null;
                        mainAnim.setAnim(0);
                        break;
                    case -6:
                    case Canvas.FIRE:
                        // A pay prompt is active only when refine missing materials set a nonzero
                        // cost.
                        if (refineCost > 0) {
                            switch (cursor) {
                                case 0:
                                    if (refineCost <= ((GameCanvas) display).session.money) {
                                        // Consumes only the materials actually present; the
                                        // missing ones were already priced into refineCost.
                                        if (selectedEquipment.materialWeaponId != -1 && DataTables.getItemDef(selectedEquipment.materialWeaponId).flags > 0) {
                                            DataTables.getItemDef(selectedEquipment.materialWeaponId).flags--;
                                        }

                                        if (selectedEquipment.materialItemId1 != -1 && DataTables.checkItem(selectedEquipment.materialItemId1, 1)) {
                                            DataTables.addItem(selectedEquipment.materialItemId1, -1);
                                        }

                                        if (selectedEquipment.materialItemId2 != -1 && DataTables.checkItem(selectedEquipment.materialItemId2, 1)) {
                                            DataTables.addItem(selectedEquipment.materialItemId2, -1);
                                        }

                                        ((GameCanvas) display).session.money -= refineCost;
                                        selectedEquipment.flags++;

                                        // After a paid refine the catalogue reopens on row 0 with
                                        // the same weapon still open.
                                        cursor = 0;
                                        mode = 2;
                                        mainAnim.setAnim(1);

                                        // 找到主角
                                        for (int idx = 0; idx < ((GameCanvas) display).session.actors.size(); idx++) {
                                            activeHero = (Actor) ((GameCanvas) display).session.actors.elementAt(idx);
                                            if (activeHero.id == 1) {
                                                break;
                                            }
                                        }

                                        // Same skill check as the direct refine path: a matching
                                        // title means the skill is already known.
                                        boolean learned = selectedEquipment.skillId == -1;
                                        for (int idx = 0; !learned && idx < activeHero.skillIds.length && activeHero.skillIds[idx] != 0; idx++) {
                                            if (DataTables.getItemInfo(activeHero.skillIds[idx]).title.equals(DataTables.getItemInfo(selectedEquipment.skillId).title)) {
                                                learned = true;
                                                break;
                                            }
                                        }

                                        ((GameCanvas) display).session.queueCommands(new String[]{"info", "炼化成功！"}, false);
                                        if (!learned) {
                                            ((GameCanvas) display).session.learnSkill(1, selectedEquipment.skillId);
                                            ((GameCanvas) display).session.queueCommands(new String[]{"info", new StringBuffer().append("习得\\n").append(DataTables.getItemInfo(selectedEquipment.skillId).title).append("！").toString()}, false);
                                        }
                                    } else {
                                        ((GameCanvas) display).session.queueCommands(new String[]{"info", "金钱不足，请换取！"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"ptext", "1", "41"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"if", "result=1"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"sendmsg", "21", "1", "0"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"if", "result=1"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"info", "发送成功！\\n得到50000两"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"info", "请及时保存游戏"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"money", "50000"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"end"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"if", "result=0"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"info", "短信未发送\\n无法换取！"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"end"}, false);
                                        ((GameCanvas) display).session.queueCommands(new String[]{"end"}, false);
                                    }
                                    return;
                                case 1:
                                    // Declining returns to the catalogue with the weapon still
                                    // open.
                                    cursor = 0;
                                    mode = 2;
                                    mainAnim.setAnim(1);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        // refineCost 0 means the description page; either row returns with the
                        // action cursor on row 3.
                        switch (cursor) {
                            case 0:
                                cursor = 3;
                                mode = 2;
                                mainAnim.setAnim(1);
                                return;
                            case 1:
                                cursor = 3;
                                mode = 2;
                                mainAnim.setAnim(1);
                                break;
                            default:
                                break;
                        }
                        return;
                    case Canvas.UP:
                        // The yes/no cursor wraps over 0-1.
                        cursor--;
                        if (cursor < 0) {
                            cursor = 1;
                        }
                        return;
                    case Canvas.DOWN:
                        cursor++;
                        if (cursor > 1) {
                            cursor = 0;
                        }
                        return;
                    default:
                        break;
                }
                return;
            // Upgrade screen states follow selectedHero and detailItem, the same three states as
            // in paint.
            case 4:
                if (selectedHero == null && detailItem == null) {
                    switch (action) {
                        case -7:
                            mode = 0;
                            mainAnim.setAnim(0);
                            rowOffset = 0;
                            // cursor = 2 - pageOffset returns the main menu highlight to the
                            // upgrade label.
                            cursor = 2 - pageOffset;
                            selectedHero = null;
                            break;
                        case -6:
                        case Canvas.FIRE:
                            // Choosing a member copies its first five equipment entries, mapped
                            // through getItemInfo, into listItems and focuses the equipment tab.
                            selectedHero = (Actor) ((GameCanvas) display).session.actors.elementAt(selectedIndex);
                            listItems.removeAllElements();
                            for (int idx = 0; idx < 5; idx++) {
                                listItems.addElement(DataTables.getItemInfo(selectedHero.equipment[idx]));
                            }
                            tabIndex = 0;
                            return;
                        case Canvas.LEFT:
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                selectedIndex = ((GameCanvas) display).session.actors.size() - 1;
                            }
                            return;
                        case Canvas.RIGHT:
                            selectedIndex++;
                            if (selectedIndex > ((GameCanvas) display).session.actors.size() - 1) {
                                selectedIndex = 0;
                            }
                            return;
                        default:
                            break;
                    }
                    return;
                }
                // Browsing state: tabs, row movement and opening an entry.
                if (selectedHero != null && detailItem == null) {
                    switch (action) {
                        case -7:
                            mode = 0;
                            mainAnim.setAnim(0);
                            rowOffset = 0;
                            scrollOffset = 0;
                            cursor = 2 - pageOffset;
                            tabIndex = 0;
                            listItems.removeAllElements();
                            selectedHero = null;
                            break;
                        case -6:
                        case Canvas.FIRE:
                            // Tab 2 is the back option; it returns to member choice without
                            // leaving mode 4.
                            if (tabIndex == 2) {
                                rowOffset = 0;
                                scrollOffset = 0;
                                cursor = 0;
                                tabIndex = 0;
                                listItems.removeAllElements();
                                selectedHero = null;
                                return;
                            }
                            if (tabIndex == 1) {
                                // Opens the highlighted skill for upgrading, with the choice
                                // cursor on row 0.
                                detailItem = (ItemInfo) listItems.elementAt(scrollOffset + rowOffset);
                                cursor = 0;  // 升级光标选择
                                return;
                            }
                            if (tabIndex == 0) {
                                // Opens the highlighted equipment slot, offset by 1 as the list
                                // skips slot 0.
                                detailItem = DataTables.getItemInfo(((Actor) ((GameCanvas) display).session.actors.elementAt(selectedIndex)).equipment[scrollOffset + rowOffset + 1]);
                                cursor = 0; // 升级光标选择
                                return;
                            }
                            break;
                        case Canvas.UP:
                            // Any navigation resets textScroll so the new description starts
                            // still.
                            textScroll = 60;
                            if (rowOffset != 0 || scrollOffset <= 0) {
                                rowOffset -= 1;
                                rowOffset = rowOffset < 0 ? 0 : rowOffset;
                            } else {
                                scrollOffset -= 1;
                            }
                            return;
                        case Canvas.LEFT:
                            tabIndex--;
                            if (tabIndex < 0) {
                                tabIndex = 2;
                            }

                            // Only the skills tab fills listItems; the equipment tab reads the
                            // member directly and the back tab shows nothing.
                            if (tabIndex == 1) {
                                DataTables.fillSkillList(selectedHero.skillIds, listItems, 0);
                            } else {
                                listItems.removeAllElements();
                            }

                            scrollOffset = 0;
                            rowOffset = 0;
                            return;
                        case Canvas.RIGHT:
                            tabIndex++;
                            if (tabIndex > 2) {
                                tabIndex = 0;
                            }

                            if (tabIndex == 1) {
                                DataTables.fillSkillList(selectedHero.skillIds, listItems, 0);
                            } else {
                                listItems.removeAllElements();
                            }

                            scrollOffset = 0;
                            rowOffset = 0;
                            return;
                        case Canvas.DOWN:
                            textScroll = 60;
                            if (tabIndex == 0) {
                                // Equipment rows run to index equipmentSlots - 2, the last listed
                                // slot because slot 0 is skipped; this tab never scrolls.
                                if (scrollOffset + rowOffset < Draw.equipmentSlots - 2) {
                                    rowOffset += 1;
                                    return;
                                }
                                break;
                            }
                            if (tabIndex == 1) {
                                // Same paging rule as the mode-1 list, applied to the skill list.
                                int maxVisible = mainAnim.rectHeight(mainAnim.currentFrame(), 0) / 20 - 1;
                                if (rowOffset == maxVisible && scrollOffset + rowOffset < listItems.size() - 1) {
                                    scrollOffset += 1;
                                } else if (listItems.size() > maxVisible) {
                                    rowOffset += 1;
                                    rowOffset = rowOffset > maxVisible ? maxVisible : rowOffset;
                                } else {
                                    rowOffset += 1;
                                    rowOffset = rowOffset > listItems.size() - 1 ? listItems.size() - 1 : rowOffset;
                                }
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Entry open: row 0 upgrades, row 1 closes the entry; LEFT/RIGHT switch the level
                // text.
                if (selectedHero != null && detailItem != null) {
                    switch (action) {
                        // Back from an open entry goes straight to the main menu, clearing both
                        // the member and the entry.
                        case -7:
                            mode = 0;
                            mainAnim.setAnim(0);
                            rowOffset = 0;
                            scrollOffset = 0;
                            cursor = 2 - pageOffset;
                            tabIndex = 0;
                            listItems.removeAllElements();
                            selectedHero = null;
                            detailItem = null;
                            break;
                        case -6:
                        case Canvas.FIRE: {
                            // Row 1 closes the entry and refills listItems for the tab; for
                            // equipment it now copies equipmentSlots entries.
                            if (cursor == 1) {
                                detailItem = null;
                                cursor = 0;
                                subTabIndex = 0;
                                listItems.removeAllElements();
                                if (tabIndex == 0) {
                                    for (int idx = 0; idx < Draw.equipmentSlots; idx++) {
                                        listItems.addElement(DataTables.getItemInfo(selectedHero.equipment[idx]));
                                    }
                                    return;
                                }
                                if (tabIndex == 1) {
                                    DataTables.fillSkillList(selectedHero.skillIds, listItems, 0);
                                    return;
                                }
                                break;
                            }
                            // frameIds 末尾依次为: 当前等级、等级上限、下一级ID、升级费用
                            short reqLevel = DataTables.getItemInfo(detailItem.frameIds[detailItem.frameIds.length - 2]).frameIds[DataTables.getItemInfo(detailItem.frameIds[detailItem.frameIds.length - 2]).frameIds.length - 5];
                            // reqLevel comes from the next level's own record, fifth from the end.
                            // E.g. frameIds ending 2, 5, 17, 300 means level 2 of 5, next id 17,
                            // cost 300, and the member needs the level stored at frameIds[length -
                            // 5] of item 17.
                            short level = detailItem.frameIds[detailItem.frameIds.length - 4];
                            short levelCap = detailItem.frameIds[detailItem.frameIds.length - 3];
                            short nextLevel = detailItem.frameIds[detailItem.frameIds.length - 2];
                            short cost = detailItem.frameIds[detailItem.frameIds.length - 1];

                            Actor actor = (Actor) ((GameCanvas) display).session.actors.elementAt(selectedIndex);
                            // Checks run cap, member level, then money; any failure queues a
                            // message and changes nothing.
                            if (level == levelCap) {
                                ((GameCanvas) display).session.queueCommands(new String[]{"info", "已达到最高等级！"}, false);
                                return;
                            }

                            if (reqLevel > actor.getStat(0, 0)) {
                                ((GameCanvas) display).session.queueCommands(new String[]{"info", new StringBuffer().append("等级不足！\\n需要").append(reqLevel).append("级").toString()}, false);
                                return;
                            }

                            // Money short: the same scripted exchange as in refining is queued and
                            // the upgrade waits for another attempt.
                            if (cost > ((GameCanvas) display).session.money) {
                                ((GameCanvas) display).session.queueCommands(new String[]{"info", "金钱不足，请换取！"}, false);
                                ((GameCanvas) display).session.queueCommands(new String[]{"ptext", "1", "41"}, false);
                                ((GameCanvas) display).session.queueCommands(new String[]{"if", "result=1"}, false);
                                ((GameCanvas) display).session.queueCommands(new String[]{"sendmsg", "21", "1", "0"}, false);
                                ((GameCanvas) display).session.queueCommands(new String[]{"if", "result=1"}, false);
                                ((GameCanvas) display).session.queueCommands(new String[]{"info", "发送成功！\\n得到50000两"}, false);
                                ((GameCanvas) display).session.queueCommands(new String[]{"info", "请及时保存游戏"}, false);
                                ((GameCanvas) display).session.queueCommands(new String[]{"money", "50000"}, false);
                                ((GameCanvas) display).session.queueCommands(new String[]{"end"}, false);
                                ((GameCanvas) display).session.queueCommands(new String[]{"if", "result=0"}, false);
                                ((GameCanvas) display).session.queueCommands(new String[]{"info", "短信未发送\\n无法换取！"}, false);
                                ((GameCanvas) display).session.queueCommands(new String[]{"end"}, false);
                                ((GameCanvas) display).session.queueCommands(new String[]{"end"}, false);
                                return;
                            }

                            ((GameCanvas) display).session.money -= cost;
                            // Skills are upgraded in place: the matching id in the member's list,
                            // read up to its first 0, is replaced by the next id.
                            if (tabIndex != 0) {
                                for (int idx = 0; idx < selectedHero.skillIds.length && selectedHero.skillIds[idx] != 0; idx++) {
                                    if (selectedHero.skillIds[idx] == detailItem.itemId) {
                                        selectedHero.skillIds[idx] = (short) nextLevel;
                                        break;
                                    }
                                }
                            } else {
                                // Equipment swap: current HP and MP are read first, the old item
                                // unequipped, one copy removed, one copy of the next added and
                                // equipped, then both values written back.
                                int hp = actor.getStat(3, 0);
                                int mp = actor.getStat(5, 0);
                                selectedHero.equip(detailItem, false);
                                DataTables.addItem(detailItem.itemId, -1);
                                DataTables.addItem(nextLevel, 1);
                                selectedHero.equip(DataTables.getItemInfo(nextLevel), true);
                                actor.setStat(3, 0, hp, true);
                                actor.setStat(5, 0, mp, true);
                            }

                            // detailItem is reloaded from the refreshed list or slot so the screen
                            // shows the upgraded entry.
                            if (tabIndex == 1) {
                                DataTables.fillSkillList(selectedHero.skillIds, listItems, 0);
                                detailItem = (ItemInfo) listItems.elementAt(scrollOffset + rowOffset);
                            } else {
                                detailItem = DataTables.getItemInfo(actor.equipment[scrollOffset + rowOffset + 1]);
                            }

                            ((GameCanvas) display).session.queueCommands(new String[]{"info", "升级成功！"}, false);
                            return;
                        }
                        case Canvas.UP:
                            // Cursor and subTabIndex clamp at their ends instead of wrapping.
                            cursor--;
                            if (cursor < 0) {
                                cursor = 0;
                            }
                            return;
                        case Canvas.LEFT:
                            textScroll = 60;
                            subTabIndex--;
                            if (subTabIndex < 0) {
                                subTabIndex = 0;
                            }
                            return;
                        case Canvas.RIGHT:
                            textScroll = 60;
                            subTabIndex++;
                            if (subTabIndex > 1) {
                                subTabIndex = 1;
                            }
                            return;
                        case Canvas.DOWN:
                            cursor++;
                            if (cursor > 1) {
                                cursor = 1;
                            }
                            return;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 5: {
                // Group arrays passed to fillList per tab: ids 0 to 7 for tab 0, 40 for tab 1 and
                // 30 for tab 2.
                short[][] lists = {
                    {0, 1, 2, 3, 4, 5, 6, 7},
                    {40},
                    {30}
                };

                // Browsing state: tabs cycle item groups, rows move, fire opens an item.
                if (selectedHero == null && detailItem == null) {
                    switch (action) {
                        case -7:
                            mode = 0;
                            mainAnim.setAnim(0);
                            rowOffset = 0;
                            scrollOffset = 0;
                            tabIndex = 0;
                            // cursor = 3 - pageOffset returns the main menu highlight to the item
                            // label.
                            cursor = 3 - pageOffset;
                            listItems.removeAllElements();
                            break;
                        case -6:
                        case Canvas.FIRE:
                            if (listItems.size() != 0) {
                                // Opens the highlighted item only when the list is nonempty.
                                detailItem = (ItemInfo) listItems.elementAt(scrollOffset + rowOffset);
                                cursor = 0;
                                return;
                            }
                            break;
                        case Canvas.UP:
                            // Same up rule as the other lists: move the row, or scroll when on the
                            // top row with items above.
                            if (rowOffset != 0 || scrollOffset <= 0) {
                                rowOffset -= 1;
                                rowOffset = rowOffset < 0 ? 0 : rowOffset;
                            } else {
                                scrollOffset -= 1;
                            }
                            return;
                        case Canvas.LEFT:
                            tabIndex -= 1;
                            if (tabIndex < 0) {
                                tabIndex = 2;
                            }

                            // Each tab switch refills the list from its group and returns to the
                            // top.
                            DataTables.fillList(lists[tabIndex], listItems, 0);
                            scrollOffset = 0;
                            rowOffset = 0;
                            return;
                        case Canvas.RIGHT:
                            tabIndex += 1;
                            if (tabIndex > 2) {
                                tabIndex = 0;
                            }

                            DataTables.fillList(lists[tabIndex], listItems, 0);
                            scrollOffset = 0;
                            rowOffset = 0;
                            return;
                        case Canvas.DOWN: {
                            // Same paging rule as the mode-1 list, applied to the bag.
                            int maxLines = mainAnim.rectHeight(mainAnim.currentFrame(), 0) / 20 - 1;
                            if (rowOffset == maxLines && scrollOffset + rowOffset < listItems.size() - 1) {
                                scrollOffset += 1;
                            } else if (listItems.size() > maxLines) {
                                rowOffset += 1;
                                rowOffset = rowOffset > maxLines ? maxLines : rowOffset;
                            } else {
                                rowOffset += 1;
                                rowOffset = rowOffset > listItems.size() - 1 ? listItems.size() - 1 : rowOffset;
                            }
                            return;
                        }
                        default:
                            break;
                    }
                    return;
                }
                // Item open: rows 0 use, 1 sell, 2 back; LEFT/RIGHT change the member who would
                // use it.
                if (selectedHero == null && detailItem != null) {
                    switch (action) {
                        case -7:
                            detailItem = null;
                            mode = 0;
                            mainAnim.setAnim(0);
                            rowOffset = 0;
                            scrollOffset = 0;
                            tabIndex = 0;
                            cursor = 3 - pageOffset;
                            listItems.removeAllElements();
                            return;
                        case -6:
                        case Canvas.FIRE: {
                            // The item acts on the panel's member, selected by selectedIndex.
                            Actor selectedActor = (Actor) ((GameCanvas) display).session.actors.elementAt(selectedIndex);
                            switch (cursor) {
                                case 0:
                                    // Use is allowed for itemType 0 to 10, and a dead member may
                                    // only use type 2.
                                    if (0 <= detailItem.itemType && detailItem.itemType <= 10) {
                                        if (selectedActor.dead && detailItem.itemType != 2) {
                                            ((GameCanvas) display).session.queueCommands(new String[]{"info", "无法使用！"}, false);
                                            return;
                                        }

                                        // For type 0, frameIds[2] is checked against full HP and
                                        // frameIds[3] against full MP: an item with only the full
                                        // stat's amount, or with both while both are full, is
                                        // refused.
                                        if (selectedActor.getStat(3, 0) >= selectedActor.getStat(2, 3) && detailItem.frameIds[2] != 0 && detailItem.frameIds[3] == 0 && detailItem.itemType == 0) {
                                            ((GameCanvas) display).session.queueCommands(new String[]{"info", "无法使用！"}, false);
                                            return;
                                        }

                                        if (selectedActor.getStat(5, 0) >= selectedActor.getStat(4, 3) && detailItem.frameIds[2] == 0 && detailItem.frameIds[3] != 0 && detailItem.itemType == 0) {
                                            ((GameCanvas) display).session.queueCommands(new String[]{"info", "无法使用！"}, false);
                                            return;
                                        }

                                        if (selectedActor.getStat(5, 0) >= selectedActor.getStat(4, 3) && selectedActor.getStat(3, 0) >= selectedActor.getStat(2, 3) && detailItem.frameIds[2] != 0 && detailItem.frameIds[3] != 0 && detailItem.itemType == 0) {
                                            ((GameCanvas) display).session.queueCommands(new String[]{"info", "无法使用！"}, false);
                                            return;
                                        }

                                        // After applyItem, one copy is removed and the list
                                        // rebuilt; if the highlighted index fell off the end, the
                                        // row or scroll steps back. E.g. three items, row 2, last
                                        // copy used: size 2, index 2 > 1, so rowOffset becomes 1.
                                        selectedActor.applyItem(detailItem);
                                        DataTables.addItem(detailItem.itemId, -1);
                                        DataTables.fillList(lists[tabIndex], listItems, 0);
                                        if (listItems.size() != 0) {
                                            if (rowOffset + scrollOffset > listItems.size() - 1) {
                                                if (scrollOffset == 0) {
                                                    rowOffset--;
                                                } else {
                                                    scrollOffset--;
                                                }
                                            }

                                            detailItem = (ItemInfo) listItems.elementAt(scrollOffset + rowOffset);
                                            return;
                                        }
                                        // An empty list after use falls through to close the
                                        // entry.
                                        break;
                                    }
                                    ((GameCanvas) display).session.queueCommands(new String[]{"info", "无法使用！"}, false);
                                    return;
                                case 1:
                                    // Selling pays price / 2, e.g. 75 for price 150, then
                                    // refreshes like use; itemType 30 cannot be sold.
                                    if (detailItem.itemType != 30) {
                                        ((GameCanvas) display).session.money += detailItem.price / 2;
                                        DataTables.addItem(detailItem.itemId, -1);
                                        DataTables.fillList(lists[tabIndex], listItems, 0);
                                        if (listItems.size() != 0) {
                                            if (rowOffset + scrollOffset > listItems.size() - 1) {
                                                if (scrollOffset == 0) {
                                                    rowOffset--;
                                                } else {
                                                    scrollOffset--;
                                                }
                                            }

                                            detailItem = (ItemInfo) listItems.elementAt(scrollOffset + rowOffset);
                                            return;
                                        }
                                        break;
                                    }
                                    ((GameCanvas) display).session.queueCommands(new String[]{"info", "无法出售！"}, false);
                                    return;
                                // Row 2 falls through to close the entry.
                                case 2:
                                    break;
                                default:
                                    return;
                            }
                            // 列表已空或选择取消时退出物品详情
                            detailItem = null;
                            // Closing puts focus back on the list with the choice cursor reset.
                            cursor = 0;
                            break;
                        }
                        case Canvas.UP:
                            // The action cursor wraps over rows 0-2.
                            cursor--;
                            if (cursor < 0) {
                                cursor = 2;
                            }
                            return;
                        case Canvas.LEFT:
                            // Items of type 20 and up keep the current member; for the others
                            // LEFT/RIGHT pick who uses them.
                            if (detailItem.itemType >= 20) {
                                return;
                            }
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                selectedIndex = ((GameCanvas) display).session.actors.size() - 1;
                            }
                            return;
                        case Canvas.RIGHT:
                            if (detailItem.itemType >= 20) {
                                return;
                            }
                            selectedIndex++;
                            if (selectedIndex > ((GameCanvas) display).session.actors.size() - 1) {
                                selectedIndex = 0;
                            }
                            return;
                        case Canvas.DOWN:
                            cursor++;
                            if (cursor > 2) {
                                cursor = 0;
                            }
                            return;
                        default:
                            break;
                    }
                    return;
                }
                break;
            }
            // System menu: save, load, settings, help and return, indexed by cursor + pageOffset.
            case 6: // 系统菜单
                switch (action) {
                    case -7:
                        // Back returns to the main menu; frame set 0 is already showing.
                        mode = 0;
                        cursor = 0;
                        pageOffset = 0;
                        break;
                    case -6:
                    case Canvas.FIRE:
                        switch (cursor + pageOffset) {
                            case 0:
                                // Saving is offered only when the level allows it; saveGame's
                                // result selects the success or failure message.
                                if (((GameCanvas) display).level.saveEnabled) {
                                    boolean success = ((GameCanvas) display).session.saveGame(1, ((GameCanvas) display).level.saveEnabled);
                                    if (success) {
                                        ((GameCanvas) display).session.queueCommands(new String[]{"info", "存档成功！"}, false);
                                    } else {
                                        ((GameCanvas) display).session.queueCommands(new String[]{"info", "存档失败！"}, false);
                                    }
                                } else {
                                    ((GameCanvas) display).session.queueCommands(new String[]{"info", "无法存档！"}, false);
                                }
                                return;
                            case 1:
                                // setPainting brackets the load; a successful load queues trigger
                                // 100, a failed one an invalid-save message with extra arguments
                                // 30 and 1.
                                display.setPainting(true);
                                if (!((GameCanvas) display).session.loadGame(1)) {
                                    ((GameCanvas) display).session.queueCommands(new String[]{"info", "无效存档！", "30", "1"}, false);
                                }

                                else ((GameCanvas) display).session.queueCommands(new String[]{"trigger", "100"}, false);
                                display.setPainting(false);
                                return;
                            case 2:
                                mode = 7;
                                mainAnim.setAnim(5);
                                // The current volume is kept so that backing out of mode 7 can
                                // restore it.
                                Draw.savedVolume = Draw.volumeLevel;
                                return;
                            case 3:
                                // Help is shown by the display's overlay.
                                display.openOverlay(true);
                                return;
                            // Return calls restartGame on the canvas.
                            case 4:
                                ((GameCanvas) display).restartGame();
                                break;
                            default:
                                break;
                        }
                        return;
                    case Canvas.UP:
                        // Same paging rule as the main menu, over systemMenuLabels.
                        cursor--;
                        if (cursor < 0) {
                            cursor = 0;
                            if (pageOffset > 0) {
                                pageOffset--;
                            }
                        }
                        break;
                    case Canvas.LEFT:
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = ((GameCanvas) display).session.actors.size() - 1;
                        }
                        break;
                    case Canvas.RIGHT:
                        selectedIndex++;
                        if (selectedIndex > ((GameCanvas) display).session.actors.size() - 1) {
                            selectedIndex = 0;
                        }
                        break;
                    case Canvas.DOWN:
                        cursor++;
                        if (cursor > 3) {
                            cursor = 3;
                            if (pageOffset + cursor < systemMenuLabels.length - 1) {
                                pageOffset++;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Volume levels 0 to 9 map to audio volume level * 10. LEFT/RIGHT apply at once,
            // confirm records the setting, back restores savedVolume.
            case 7: // 音量设置
                switch (action) {
                    case -7:
                        Draw.volumeLevel = Draw.savedVolume;
                        display.audio.setVolume(Draw.savedVolume * 10);

                        // Back: if audio is muted and the restored level is above 0, unmute and
                        // replay the track captured in start; if the restored level is 0, mute and
                        // stop all audio.
                        if (display.audio.isMuted() && Draw.savedVolume > 0) {
                            display.audio.setMuted(false);
                            display.audio.play(savedTrack, savedLoop);
                        } else if (Draw.volumeLevel <= 0) {
                            display.audio.setMuted(true);
                            display.audio.stopAll();
                        }

                        mode = 0;
                        mainAnim.setAnim(0);
                        return;
                    case -6:
                    case Canvas.FIRE:
                        // settingRecord gets 0 for silence and 1 for any audible level.
                        if (Draw.volumeLevel == 0) {
                            Draw.settingRecord(true, display, 0);
                        } else {
                            Draw.settingRecord(true, display, 1);
                        }
                        mode = 0;
                        mainAnim.setAnim(0);
                        return;
                    case Canvas.LEFT:
                        if (Draw.volumeLevel > 0) {
                            Draw.volumeLevel--;
                            display.audio.setVolume(Draw.volumeLevel * 10);
                        }
                        // Reaching 0 mutes; RIGHT unmutes and restarts the captured track.
                        if (Draw.volumeLevel <= 0 && !display.audio.isMuted()) {
                            display.audio.setMuted(true);
                        }
                        return;
                    case Canvas.RIGHT:
                        // The level stops at 9.
                        if (Draw.volumeLevel < 9) {
                            Draw.volumeLevel++;
                            display.audio.setVolume(Draw.volumeLevel * 10);
                        }
                        if (display.audio.isMuted()) {
                            display.audio.setMuted(false);
                            display.audio.play(savedTrack, savedLoop);
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Only records whether the session was busy at press time; every action waits for the release.
     */
    public final void keyPressed(int key) {
        keyWhileBusy = ((GameCanvas) display).session.busy || ((GameCanvas) display).session.commandQueue.size() > 0;
    }

    /**
     * Touch maps two 48x20 corners on the bottom edge to the soft keys: x 1-47 or 193-239 with y
     * 301-319, bounds being strict. Both go through keyReleased, so its busy check and gameAction
     * still apply.
     */
    public final void pointerPressed(int touchX, int touchY) {
        if (mode != 8) {
            // 屏幕左下角、右下角对应左右软键
            if (touchX > 0 && touchX < 48 && 300 < touchY && touchY < 320) {
                keyReleased(-6);
            } else if (192 < touchX && touchX < 240 && 300 < touchY && touchY < 320) {
                keyReleased(-7);
            }
        }
    }

    public final void pointerReleased(int touchX, int touchY) {
    }
}

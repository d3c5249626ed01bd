/*
 * Draws every screen of a football match game on a MIDP canvas. This covers the splash, menus,
 * help and credits, and, during a match, the pitch, players, ball, score clock and banners.
 * drawCurrentScreen picks one screen method from game.gameState, and those methods share a few
 * helpers: drawBackground, drawFramedBox for tiled boxes, drawText and drawWrappedTextLimited for
 * text, and drawBottomButtons for soft key labels. Screen sizes come from static layout fields
 * that initLayout sets, while pitch lines and sprites are placed in world pixels plus game.cameraX
 * and game.cameraY. Drawing also writes back into the shared GameScreen (banner ticks and flags,
 * ball and ice-patch frames, pause and language cursors, helpLineCount), so these side effects
 * happen once per painted frame.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every draw method reads its state from the GameScreen handed to the constructor. This class
 * holds only layout values, text tables, pitch geometry and a few animation counters.
 */
public final class GameScreen2 extends GameCanvas {
    /**
     * Set by initLayout. drawText measures with it and drawFontText draws with it, so it must be
     * set before the first paint, which the constructor ensures.
     */
    private Font font;
    /**
     * The static layout values are shared by all instances and rewritten by initLayout. leftMargin
     * and topY are always set to 0 there, so titles drawn at topY sit on the top edge of the
     * screen.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int leftMargin;
    public static int topY;
    /**
     * Loaded from /pause.png on the first match frame and then kept. A failed load leaves it null,
     * and the load is tried again on the next frame.
     */
    public static Image pauseImage;
    public GameScreen game;
    /**
     * Four entries. Besides the main menu rows, entry 0 titles the team menu and entry 1 the
     * next-match screen.
     */
    public static final String[] mainMenu = {
        "\u5feb\u901f\u6e38\u620f", "\u676f\u8d5b\u6a21\u5f0f", "\u9009\u9879",
        "\u9000\u51fa"
    };
    /**
     * Index i matches badge image 3 + i, storyText[i] and cup row i. drawStartGameScreen indexes
     * it with GameScreen.menuIndex, so that cursor must stay within 0-3 there.
     */
    public static final String[] opponentNames = {
        "\u4e0d\u6b7b\u9ab7\u9ac5", "\u7eff\u76ae\u602a", "\u51b0\u5de8\u4eba",
        "\u6697\u591c\u9b54"
    };
    /**
     * opponentNamesShort and opponentSuffixes are read only while shortLabels is true. The short
     * name goes on one line and the suffix one lineHeight below it, 15 px further right.
     */
    public static final String[] opponentNamesShort = {
        "\u4e0d\u6b7b\u9ab7\u9ac5", "\u7eff\u76ae\u602a", "\u51b0\u5de8\u4eba",
        "\u6697\u591c\u9b54"
    };
    public static final String[] opponentSuffixes = { " ", " ", " ", " " };
    public static final String[] helpMenu = {
        "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u6a21\u5f0f",
        "\u5f3a\u529b\u9053\u5177"
    };
    /**
     * Picked by game.tauntIndex in drawEventMessage. It has six entries, so tauntIndex must be
     * 0-5.
     */
    public static final String[] opponentTaunts = {
        "\u83b7\u53d6\u9053\u5177\uff01",
        "\u4f60\u4eec\u8d62\u4e0d\u4e86\u7684\uff01",
        "\u611f\u53d7\u5230\u6211\u4eec\u5f3a\u5927\u7684\u529b\u91cf\u4e86\u5427\uff1f\u5f31\u5c0f\u7684\u4eba\u7c7b\uff01",
        "\u4f60\u662f\u88ab\u4e0a\u5e1d\u8bc5\u5492\u4e86\u5417\uff0c\u5c0f\u5c0f\u7f57\uff1f",
        "\u8ba9\u4f60\u4eec\u5c1d\u5c1d\u6211\u7684\u5389\u5bb3\uff01",
        "\u54c8\u54c8\uff01\u4f60\u4eec\u5c31\u53ea\u6709\u8fd9\u70b9\u80fd\u8010\u4e86\uff1f"
    };
    /**
     * drawOptionsMenu appends the sound state word to entry 0, and entry 3 doubles as the help
     * menu title.
     */
    public static final String[] optionsMenu = {
        "\u58f0\u97f3", "\u9ad8\u5206", "\u5173\u4e8e", "\u5e2e\u52a9"
    };
    /**
     * Entry 1 is also the title of the statistics panel shown from the pause screen.
     */
    public static final String[] pauseMenu = {
        "\u7ee7\u7eed\u6e38\u620f", "\u67e5\u770b\u72b6\u6001", "\u4e3b\u83dc\u5355"
    };
    /**
     * Exactly two entries, which is what drawChoiceDialog needs. drawResumePrompt uses them as its
     * two soft key labels.
     */
    public static final String[] yesNo = { "\u662f", "\u5426" };
    /**
     * Only entries 0, 1 and 2 are read here, by drawMatchHud for match over, half time and extra
     * time.
     */
    public static final String[] matchPhaseTitles = {
        "\u6bd4\u8d5b\u7ed3\u675f", "\u4e2d\u573a\u4f11\u606f", "\u52a0\u65f6\u8d5b",
        "\u7f5a\u70b9\u7403", "\u70b9\u7403\u51b3\u80dc", "\u6bd4\u5206"
    };

    /**
     * Each "| " inside these strings is a hard line break for drawWrappedTextLimited. The table is
     * indexed by GameScreen.menuIndex on the start-game screen.
     */
    public static final String[] storyText = {
        "\u4e0d\u6b7b\u9ab7\u9ac5\u4eec\u4ece\u5730\u5e95| \u89c9\u9192\u4e86\uff0c\u5b83\u4eec\u5c06\u963b| \u6321\u5c0f\u5c0f\u7f57\u7684\u524d\u8fdb\u6b65| \u4f10| ",
        "\u6765\u81ea\u6df1\u6697\u6ce5\u6cde\u6cbc\u6cfd| \u7684\u7eff\u76ae\u602a\u4eec\u5c06\u6311\u6218| \u4eba\u7c7b\u7403\u961f| ",
        "\u6b8b\u66b4\u7684\u51b0\u5de8\u4eba\u6765\u81ea| \u8d2b\u7620\u7684\u51b0\u96ea\u5927\u9646\uff0c| \u5984\u56fe\u8d62\u5f97\u8fd9\u573a\u6bd4\u8d5b| ",
        "\u957f\u7740\u7fc5\u8180\u7684\u6697\u591c\u9b54| \u662f\u5730\u72f1\u7403\u961f\u7684\u6700\u540e| \u4e00\u9053\u9632\u7ebf\uff0c\u5b83\u4eec\u6781| \u5ea6\u6e34\u671b\u6218\u80dc\u5c0f\u5c0f\u7f57"
    };
    /**
     * Indexed by game.cupRound - 1 and appended to a congratulation text, so its "| " breaks
     * continue that text's layout.
     */
    public static final String[] itemDescriptions = {
        "\u901a\u8fc7\u5730\u4e0b\u7a7f| \u884c\u5feb\u901f\u79fb\u52a8!",
        "\u77ac\u95f4\u52a0\u901f!", "\u8ba9\u9646\u5730\u7ed3\u51b0\u4f7f| \u5bf9\u624b\u6ed1\u5012!",
        "\u9053\u5177\u4f5c\u7528\u65f6\u95f4\u5185| \u5bf9\u624b\u90fd\u505c\u6b62\u4e0d\u52a8!"
    };
    /**
     * Counts 0 to 8 and wraps to 0. It advances only on frames where the bonus marker is drawn, so
     * the bob pauses whenever the marker is hidden.
     */
    public int bonusMarkerBob = 0;
    /**
     * Static, so every instance and every wrapped text share one value. The last call of
     * drawWrappedTextLimited leaves it at that call's line break count.
     */
    public static int lineCount = 0;
    /**
     * true selects the two-part labels in drawNextMatchScreen; false draws the full opponent name.
     */
    public boolean shortLabels = true;
    /**
     * Starting pitch colours. drawPitch overwrites all three for opponentIndex 0-3 and leaves them
     * unchanged for any other value.
     */
    public int bgColor = 7556150;
    public int stripeColor = 8409916;
    public int lineColor = 11571557;
    /**
     * The goal lines slant. The left one runs from (60, 84) at the top to (36, 286) at the bottom,
     * and the right one from (446, 84) to (470, 286). All pitch coordinates are world pixels and
     * get game.cameraX or game.cameraY added when drawn.
     */
    public static int leftGoalLineBottomX = 36;
    public static int leftGoalLineTopX = 60;
    public static int rightGoalLineTopX = 446;
    public static int rightGoalLineBottomX = 470;
    public static int outerTopY = 84;
    public static int outerBottomY = 286;
    /**
     * The slanted goal lines are drawn lineWidth + 1 times, one pixel apart. The touchlines,
     * halfway line and box lines are lineWidth pixels thick.
     */
    public int lineWidth = 2;
    public int leftStripeStartX = 80;
    public int leftStripeEndX = 150;
    public int rightStripeStartX = 252;
    public int rightStripeEndX = 334;
    public static int midLineX = 252;
    /**
     * The halfway line is split around the centre circle. 84 + 48 = 132 is the circle top, 132 +
     * 70 = 202 its bottom, and 202 + 84 = 286 lands exactly on outerBottomY.
     */
    public int upperMidLineLength = 48;
    public int lowerMidLineLength = 84;
    /**
     * The circle's box spans x 210..297, so its centre at 253.5 sits on the 2-px halfway line at
     * 252..254.
     */
    public int circleX = 210;
    public static int circleWidth = 87;
    public int circleHeight = 70;
    /**
     * The penalty and goal boxes slant too. Each has a top x at its top y and a bottom x at its
     * bottom y, following the slant of the goal lines.
     */
    public static int leftBoxBackTopX = 60;
    public static int leftPenaltyBoxTopX = 115;
    public static int leftBoxBackBottomX = 43;
    public static int leftPenaltyBoxBottomX = 105;
    public static int rightPenaltyBoxTopX = 390;
    public static int rightBoxBackTopX = 450;
    public static int rightPenaltyBoxBottomX = 400;
    public static int rightBoxBackBottomX = 462;
    public static int penaltyBoxTopY = 105;
    public static int penaltyBoxBottomY = 235;
    public static int boxRightX3 = 125;
    public static int cornerLeftX2 = 205;
    public static int leftSmallBoxTopX = 85;
    public static int leftSmallBoxBottomX = 77;
    public static int rightSmallBoxTopX = 420;
    public static int rightSmallBoxBottomX = 428;
    public static int smallBoxTopY = 125;
    public static int smallBoxBottomY = 205;
    /**
     * Reset to false at the start of drawPlayers and set when side 1's controlled player is found
     * in the draw order.
     */
    public static boolean controlledPlayerOnScreen;
    /**
     * Derived in initLayout: 112 px from the right edge and 21 px from the bottom. drawBanner
     * scrolls its text leftward from scrollStartX + 55.
     */
    public int scrollStartX;
    public int scrollY;
    /**
     * Entry n lists the characters on keypad key n, ending with the digit itself. Entries 0 and 1
     * hold only their digit.
     */
    public String[] keypadLetters = {
        "0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8",
        "wxyz9"
    };
    /**
     * Three pages indexed by GameScreen.menuIndex, in the same order as helpMenu. "| " marks hard
     * breaks.
     */
    public static final String[] helpPages = {
        "| \u6e38\u620f\u4ecb\u7ecd\uff1a| | \u6765\u81ea\u5730\u72f1\u7684\u9ed1\u6697\u529b\u91cf| \u6b63\u5a01\u80c1\u7740\u8db3\u7403\uff0c\u8fd9\u9879| \u5168\u7403\u4eba\u7c7b\u6700\u559c\u6b22\u7684\u4f53| \u80b2\u6d3b\u52a8\u6b63\u5728\u751f\u6b7b\u5b58\u4ea1| \u7684\u7d27\u8981\u5173\u5934\u4e0a\u3002\u5c0f\u5c0f| \u7f57\u5c06\u548c\u4ed6\u7684\u961f\u53cb\u4eec\u4e00| \u8d77\u52c7\u6562\u9762\u5bf9\u5730\u72f1\u7403\u961f| \u7684\u6311\u6218\u3002\u8fd0\u7528\u4f60\u7684\u667a| \u6167\u548c\u6280\u672f\u5e26\u9886\u5b83\u4eec\u8d62| \u5f97\u676f\u8d5b\u80dc\u5229\uff01\u6bd4\u8d5b\u4e2d| \u4f60\u5c06\u9646\u7eed\u906d\u9047\u4e0d\u6b7b\u9ab7| \u9ac5\u3001\u7eff\u76ae\u602a\u3001\u51b0\u5de8\u4eba| \u3001\u6697\u591c\u9b54\u7b49\u4e00\u7cfb\u5217\u6765| \u81ea\u6697\u9ed1\u5730\u72f1\u7684\u7403\u961f\u7684| \u6311\u6218\u3002\u53ef\u522b\u6307\u671b\u8fd9\u4e9b| \u602a\u7269\u548c\u6076\u9b54\u4eec\u4f1a\u4e56\u4e56| \u9075\u5b88\u6bd4\u8d5b\u89c4\u5219\uff0c\u516c\u5e73| \u7ade\u8d5b\u3002\u6240\u4ee5\u4f60\u5c06\u9762\u5bf9| \u6bd4\u60f3\u8c61\u4e2d\u66f4\u4e25\u5cfb\u7684\u6311| \u6218\u3002\u52a0\u6cb9\uff0c\u5c0f\u5c0f\u7f57\uff01| | \u6e38\u620f\u89c4\u5219\uff1a| | \u5171\u67092\u79cd\u6e38\u620f\u6a21\u5f0f\uff1a| \u676f\u8d5b\u6a21\u5f0f\u548c\u5feb\u901f\u6e38\u620f| \u5728\u5feb\u901f\u6e38\u620f\u4e2d\u4f60\u53ef\u4ee5| \u8ddf\u5728\u676f\u8d5b\u6a21\u5f0f\u4e2d\u5df2\u7ecf| \u51fb\u8d25\u8fc7\u5e76\u89e3\u9501\u4e86\u7684\u7403| \u961f\u8fdb\u884c\u6bd4\u8d5b\u3002\u5728\u676f\u8d5b| \u6a21\u5f0f\u4e2d\uff0c\u4f60\u5fc5\u987b\u5728\u201c| \u5730\u72f1\u676f\u201d\u4e2d\u6218\u80dc\u6240\u6709| \u7684\u5bf9\u624b\uff0c\u5e76\u83b7\u5f97\u5bf9\u65b9| \u7684\u8d85\u5f3a\u9053\u5177\uff0c\u8d62\u5f97\u676f| \u8d5b\u80dc\u5229\u3002| | \u6309\u952e\u8bf4\u660e\uff1a| | \u5728\u83dc\u5355\u4e2d\u4f7f\u7528\u5bfc\u822a\u952e| \u79fb\u52a8\u5149\u6807\uff0c\u6309\u786e\u8ba4\u952e| \u9009\u62e9\u3002\u5728\u6e38\u620f\u4e2d\uff0c\u4f7f| \u75282\uff0c4\uff0c6\uff0c8\u952e\u6765\u79fb| \u52a8\u9009\u4e2d\u7684\u7403\u5458\u3002\u63095| \u952e\u4f20\u7403\u6216\u65ad\u7403\u3002\u5728\u8fdb| \u653b\u65f6\u63090\u952e\u5c04\u95e8\uff1b\u5728| \u9632\u5b88\u65f6\u63090\u952e\u5207\u6362\u9009| \u62e9\u79bb\u7403\u6700\u8fd1\u7684\u7403\u5458\u3002| \u6309*\u952e\u4f7f\u7528\u8d85\u5f3a\u9053\u5177| \u6309#\u952e\u5207\u6362\u9009\u62e9\u8d85\u5f3a| \u9053\u5177\u3002\u6309\u53f3\u8f6f\u952e\u6682\u505c| \u6e38\u620f\u5e76\u8c03\u51fa\u6e38\u620f\u5b50\u83dc| \u5355\u3002| | ",
        "| \u5171\u67092\u79cd\u6e38\u620f\u6a21\u5f0f\uff0c| \u676f\u8d5b\u6a21\u5f0f\u548c\u5feb\u901f\u6e38\u620f| \u5728\u5feb\u901f\u6e38\u620f\u4e2d\u4f60\u53ef\u4ee5| \u8ddf\u5728\u676f\u8d5b\u6a21\u5f0f\u4e2d\u5df2\u7ecf| \u51fb\u8d25\u8fc7\u5e76\u89e3\u9501\u4e86\u7684\u7403| \u961f\u8fdb\u884c\u6bd4\u8d5b\u3002\u5728\u676f\u8d5b| \u6a21\u5f0f\u4e2d\uff0c\u4f60\u5fc5\u987b\u5728\u201c| \u5730\u57df\u676f\u201d\u4e2d\u6218\u80dc\u6240\u6709| \u7684\u5bf9\u624b\uff0c\u5e76\u83b7\u5f97\u5bf9\u65b9| \u7684\u8d85\u5f3a\u9053\u5177\uff0c\u8d62\u5f97\u676f| \u8d5b\u80dc\u5229\u3002| | ",
        "| \u6e38\u620f\u4e2d\u5171\u67094\u4e2d\u8d85\u5f3a| \u9053\u5177\uff0c\u5b83\u4eec\u5206\u5c5e\u4e8e\u5404| \u4e2a\u5730\u57df\u7403\u961f\u3002\u5f53\u4f60\u5728| \u676f\u8d5b\u4e2d\u6218\u80dc\u67d0\u652f\u7403\u961f| \u65f6\uff0c\u5c31\u53ef\u4ee5\u83b7\u5f97\u5b83\u4eec| \u7684\u8d85\u5f3a\u9053\u5177\u3002\u5728\u6e38\u620f| \u4e2d\uff0c\u5f53\u80fd\u91cf\u6761\u53d8\u6ee1\u65f6| \u6309*\u952e\uff0c\u53ef\u4ee5\u4f7f\u7528\u8d85| \u5f3a\u9053\u5177\u3002\u6309#\u952e\u5728\u5207| \u6362\u9009\u62e9\u4e0d\u540c\u9053\u5177\u3002\u5728| \u5c0f\u5c0f\u7f57\u961f\u6301\u7403\u65f6\u80fd\u91cf| \u6761\u52a0\u6ee1\u7684\u901f\u5ea6\u4f1a\u52a0\u5feb| \u4e0d\u540c\u7684\u9053\u5177\u5728\u4e0d\u540c\u60c5| \u51b5\u4e0b\u4f7f\u7528\u4f1a\u4ea7\u751f\u4e0d\u540c| \u6548\u679c\u3002| | "
    };
    /**
     * Not static, unlike the other tables. drawCredits walks it from game.creditsScroll, and
     * isCreditsHeading decides which entries are orange.
     */
    public final String[] creditsText = {
        "\u5c0f\u5c0f\u7f57\u8db3\u7403", "\uff08\u6b63\u7248\uff09", "", "",
        "\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4", "\u53d1\u884c\u90e8",
        "\u4ee3\u7406\u53d1\u884c", "", "\u53d1\u884c\u5546\u7f51\u7ad9",
        "http://www.publisher", ".example", "", "\u5ba2\u670d\u7535\u8bdd",
        "000-00000000", "", "\u5ba2\u670dEMAIL", "support@publisher", ".example", ""
    };
    /**
     * drawLanguageMenu sizes its box at 25 px per entry, which gives 175 px for these seven.
     * languageTitle is that menu's heading.
     */
    public static String[] languages;
    public static String languageTitle;

    static {
        languages = new String[] {
            "english", "deutsche", "espa$ol", "franFais", "italiano", "czech",
            "portuguIs"
        };
    }

    /**
     * The same GameScreen becomes both game and the superclass controller. initLayout must run
     * before any paint, because drawText needs font and every screen needs the centre values.
     */
    public GameScreen2(GameScreen screen) {
        super(screen);
        game = screen;
        super.controller = screen;
        initLayout();
        System.out.println("cw: " + screenWidth + "width: " + getWidth());
        System.out.println("hw: " + screenHeight + "height: " + getHeight());
    }

    /**
     * The width and height stored here are read again by initLayout from getWidth and getHeight,
     * which then recomputes every derived layout value.
     */
    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        initLayout();
    }

    public final int getWidth() {
        return super.getWidth();
    }

    public final int getHeight() {
        return super.getHeight();
    }

    /**
     * Example at 240 x 320: centerX 120, centerY 160, scrollStartX 128, scrollY 299.
     */
    public final void initLayout() {
        screenWidth = getWidth();
        centerX = screenWidth >> 1;
        leftMargin = 0;
        screenHeight = getHeight();
        centerY = screenHeight >> 1;
        topY = 0;
        scrollStartX = screenWidth - 112;
        scrollY = screenHeight - 21;
        // The system face, plain style, small size is used for every text measurement and draw.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Each unit of loadStep is screenWidth / 8 px wide, and the division happens first. At
     * width 250 the bar grows 31 px per step and reaches 248 px at 8.
     */
    public final void drawProgressBar(Graphics g) {
        g.setColor(240, 121, 2);
        g.fillRect(0, screenHeight - 4, screenWidth / 8 * game.loadStep, 4);
    }

    /**
     * Draws a track inset 18 px from each side, 9 px high and 39 px above the bottom edge, then
     * fills loadStep / loadTotal of it. At width 240 the track is 204 px, and step 3 of 8 fills 3
     * * 204 / 8 = 76 px.
     */
    public final void drawMatchLoadingBar(Graphics g) {
        // determine paddings around bar
        byte left = (byte) (leftMargin + 18);

        // width and y-position
        short width = (short) (screenWidth - (left << 1));
        short y = (short) (screenHeight - 30 - 9);

        // background shade
        g.setColor(2822153);
        g.fillRoundRect(left, y, width, 9, 8, 8);

        // orange fill based on ratio
        g.setColor(240, 121, 2);

        // With loadTotal 0 only the dark track is drawn, which also avoids dividing by zero.
        if (game.loadTotal != 0) {
            int filled = game.loadStep * width / game.loadTotal;
            // A step beyond loadTotal is capped at the full track width.
            if (filled < width) {
                g.fillRoundRect(left, y, filled, 9, 8, 8);
            } else {
                g.fillRoundRect(left, y, width, 9, 8, 8);
            }
        }
    }

    /**
     * Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
     */
    public final void drawEndingPicture(Graphics g) {
        g.drawImage(game.images[0], centerX, centerY, 3);
    }

    /**
     * The box is 120 px high and centred. Rows start 45 px below its top and are 30 px apart, so
     * rows 0-2 land at centerY - 15, centerY + 15 and centerY + 45. A fourth row would fall
     * outside the box.
     */
    public final void drawMenuPanel(Graphics g, String title, String[] items, int selected) {
        int width = screenWidth - 10;
        int indent = 0;
        // Languages 2, 3 and 5 pull both the cursor and the labels 15 px to the left.
        if (game.languageIndex == 5 || game.languageIndex == 2 || game.languageIndex == 3) {
            indent = 15;
        }

        int top = centerY - 60;
        drawFramedBox(g, centerX - width / 2, centerY - 60, width, 120);
        drawText(g, title, centerX, top + 15, 17, -1, 15759618);

        for (byte row = 0; row < items.length; row++) {
            if (selected == row) {
                drawSprite(g, (byte) 0, centerX - width / 2 + 23 - indent, top + 45 + row * 30, 6);
            }

            drawText(g, items[row], centerX - width / 2 + 41 - indent, top + 45 + row * 30, 6, -1, 16777215);
        }
    }

    /**
     * choices must hold at least two entries. The cursor is moved by charWidth to fit the widths of
     * the choice labels.
     */
    public final void drawChoiceDialog(Graphics g, String title, String[] choices, int selected) {
        int width = screenWidth - 10;
        int titleY = centerY - 45 + 10;
        drawFramedBox(g, centerX - width / 2, centerY - 45, width, 90);
        drawText(g, title, centerX, titleY, 17, -1, 15759618);
        // The two labels are centred 27 px left and 27 px right of centerX on the same line.
        drawText(g, choices[0], centerX - 27, centerY, 17, -1, 16777215);
        drawText(g, choices[1], centerX + 27, centerY, 17, -1, 16777215);
        // The 3-px shift for language 1 applies only to the cursor beside the second choice.
        int shift = 0;
        if (game.languageIndex == 1) {
            shift = 3;
        }

        if (selected == 0) {
            drawSprite(g, (byte) 0, centerX - 32 - game.charWidth, centerY - 4, 24);
        } else {
            drawSprite(g, (byte) 0, centerX + 26 - shift - game.charWidth * 3 / 2, centerY - 4, 24);
        }

        drawBottomButtons(g, "\u9009\u62e9", null);
    }

    /**
     * The progress bar is drawn only while game.loadingResources is true.
     */
    public final void drawLoadingScreen(Graphics g) {
        drawBackground(g);
        g.drawImage(game.images[0], centerX, centerY, 3);
        if (game.loadingResources) {
            drawProgressBar(g);
        }
    }

    public final void drawBackground(Graphics g) {
        g.drawImage(game.images[0], centerX, centerY, 3);
    }

    public final void drawSplash(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The clip is reset first, so the white fill and the centred splash frame cover the whole
        // screen.
        g.drawImage(GameScreen.splashImages[GameScreen.splashFrame], centerX, centerY, 3);
    }

    public final void drawStartScreen(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(game.images[1], centerX, centerY, 3);
    }

    /**
     * The panel is image 2 over the background. The cursor goes left of the first label when sound
     * is enabled, and left of the second label otherwise.
     */
    public final void drawSoundMenu(Graphics g) {
        drawBackground(g);
        g.drawImage(game.images[2], centerX, centerY, 3);
        g.setColor(240, 121, 2);
        drawText(g, "\u58f0\u97f3", centerX, centerY - 15, 33, -1, 15759618);
        drawText(g, "\u5f00", centerX - 30, centerY, 17, -1, 16777215);
        drawText(g, "\u5173", centerX + 30, centerY, 17, -1, 16777215);
        // onShift moves the first cursor 5 px further left for language 5; offShift moves the
        // second cursor 3 px for language 1.
        int onShift = 0;
        int offShift = 0;
        if (game.languageIndex == 5) {
            onShift = 5;
        }

        if (game.languageIndex == 1) {
            offShift = 3;
        }

        if (game.soundEnabled) {
            drawSprite(g, (byte) 0, centerX - 31 - onShift - game.charWidth, centerY - 4, 24);
        } else {
            drawSprite(g, (byte) 0, centerX + 29 - offShift - game.charWidth * 3 / 2, centerY - 4, 24);
        }

        drawBottomButtons(g, "\u9009\u62e9", null);
    }

    public final void drawPauseScreen(Graphics g) {
        // The paused match is redrawn underneath. This includes followTarget unless matchOver, so
        // the camera can still move while paused.
        drawGameFrame(g);
        // resetPauseCursor works once: it sets the pause menu cursor to 0 and then clears itself.
        if (game.resetPauseCursor) {
            GameScreen.menuIndex = 0;
            game.resetPauseCursor = false;
        }

        // overlay text or menu based on game state
        if (GameScreen.statsShown) {
            // The overlays are exclusive: statistics first, then the pause menu, then the exit
            // dialog. The menu and the dialog both use GameScreen.menuIndex as their cursor.
            drawResultPanel(g, pauseMenu[1]);
        } else if (!GameScreen.dialogOpen) {
            drawMenuPanel(g, "\u6e38\u620f\u6682\u505c", pauseMenu, GameScreen.menuIndex);
        } else {
            drawChoiceDialog(g, "\u8fd4\u56de\u83dc\u5355", yesNo, GameScreen.menuIndex);
        }

        // bottom bar and buttons
        g.setColor(1973790);
        // A 15-px dark strip at the bottom sits behind the soft key labels drawn next.
        g.fillRect(0, screenHeight - 15, screenWidth, 15);

        if (GameScreen.statsShown) {
            drawBottomButtons(g, "", "\u8fd4\u56de");
        } else {
            if (GameScreen.dialogOpen) {
                drawBottomButtons(g, "\u9009\u62e9", "");
            } else {
                drawBottomButtons(g, "\u786e\u5b9a", "\u8fd4\u56de");
            }
        }
    }

    /**
     * followTarget runs before anything reads cameraX/cameraY, so everything in this frame uses
     * the updated camera. It is skipped while matchOver.
     */
    public final void drawGameFrame(Graphics g) {
        // followTarget moves the camera, so skipping it after the final whistle freezes the view.
        if (!GameScreen.matchOver) {
            game.followTarget();
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        drawPitch(g);

        // the bonus marker bobs while it is shown
        if (game.bonusMarkerShown) {
            // bonusMarkerBob cycles from 0 to 8, so the marker bobs up by between 0 and 4 px
            // (bonusMarkerBob / 2).
            bonusMarkerBob++;
            if (bonusMarkerBob > 8) {
                bonusMarkerBob = 0;
            }
            // The marker is placed in world coordinates like the pitch and moved up by half of
            // bonusMarkerBob.
            g.drawImage(game.images[0], game.bonusMarkerX + game.cameraX, game.bonusMarkerY - bonusMarkerBob / 2 + game.cameraY, 3);
        }

        // the goals at both ends
        drawImageMirrored(g, game.imageGroups[1], 0, game.cameraX - 2 - game.goalShake, 206 + game.cameraY, 36, false);
        // This right goal and the left one drawn just above both come from imageGroups[1][0]. The
        // right one is mirrored and anchored top-left at x 442; the left one is anchored
        // bottom-left at y 206. goalShake pushes both outward when it is 2 and inward when it is
        // -2.
        drawImageMirrored(g, game.imageGroups[1], 0, 442 + game.cameraX + game.goalShake, 104 + game.cameraY, 20, true);

        // The -2 test comes before the 2 test, so goalShake goes 2 -> -2 on one frame and -2 -> 0
        // on the next.
        if (game.goalShake == -2) {
            // A goal shake lasts two frames after goalShake is set to 2: one frame at +2 and one
            // at -2.
            game.goalShake = 0;
        }
        if (game.goalShake == 2) {
            game.goalShake = -2;
        }

        // draw players and HUD overlays
        drawPlayers(g);
        // Players come after the goals so they overlap them, and the HUD comes after the players
        // so it stays on top.
        drawMatchHud(g);

        // ready/play prompt overlay
        if (GameScreen.awayKickoffWaiting && GameScreen.matchPeriod == 0
                && game.gameState != -2 && !game.goalBannerShown
                && !GameScreen.inPlay
                && !GameScreen.statsShown
                && !game.awayItemBannerShown && !game.homeItemBannerShown) {
            g.setColor(0);
            // The clip is reset because the HUD's banner can leave it narrowed to its 64-px text
            // window.
            g.setClip(0, 0, getWidth(), getHeight());
            if (game.languageIndex == 3) {
                g.fillRoundRect(centerX - 120, centerY, 240, game.lineHeight + 4, 8, 8);
                drawText(g, "\u63095\u952e\u5f00\u59cb\u6e38\u620f", centerX, centerY, 17, -1, 16777215);
            } else {
                g.fillRoundRect(centerX - 120, centerY, 240, game.lineHeight + 4, 8, 8);
                drawText(g, "\u63095\u952e\u5f00\u59cb\u6e38\u620f", centerX, centerY, 17, -1, 16777215);
            }
        }

        // pause icon
        if (pauseImage == null) {
            try {
                pauseImage = Image.createImage("/pause.png");
            } catch (Exception e) {
                // ignore
            }
        }
        // Anchor 40 is BOTTOM | RIGHT, which places the icon in the lower right corner.
        g.drawImage(pauseImage, screenWidth, screenHeight, 40);
    }

    /**
     * Builds a frame out of tiles. windowTiles 0 and 3 are the top and bottom corners, 1 and 4
     * the top and bottom edges, and 2 the sides. Right-hand pieces are mirrored copies of the
     * left-hand ones.
     */
    public final void drawFramedBox(Graphics g, int x, int y, int width, int height) {
        // center fill
        g.setClip(x + 7, y, width - 14, height);
        // The clip just set covers x + 7 to x + width - 7. Top and bottom tiles that overrun
        // therefore stay out of the corner areas, which get their own tiles at the end.
        g.setColor(0);
        g.fillRect(x + 7, y + 7, width - 14, height - 14);

        // horizontal borders (top and bottom)
        for (int px = x + 7; px < x + width; px += game.windowTiles[1].getWidth()) {
            // Edge tiles step by their own width from x + 7 until they pass the right edge, and
            // the clip cuts the last one. The bottom edge is anchored at its bottom (36), so it
            // ends on y + height.
            g.drawImage(game.windowTiles[1], px, y, 20);
            g.drawImage(game.windowTiles[4], px, y + height, 36);
        }

        // vertical borders (left and right)
        g.setClip(x, y + 7, width, height - 14);
        // Side tiles start one corner height above the box and run to two tile heights below it.
        // The clip trims them to y + 7 .. y + height - 7, and the do-while always draws at least
        // one pair.
        int py = y - game.windowTiles[0].getHeight();
        do {
            g.drawImage(game.windowTiles[2], x, py, 20);
            // The right side is the left tile mirrored and anchored at its right edge (24) on x +
            // width.
            drawImageMirrored(g, game.windowTiles, 2, x + width, py, 24, true);
            py += game.windowTiles[2].getHeight();
        } while (py < (y + height) + game.windowTiles[2].getHeight() * 2);

        // corners
        g.setClip(0, 0, screenWidth, screenHeight);
        // top corners
        g.drawImage(game.windowTiles[0], x, y, 20);
        // Corners are drawn with the full-screen clip so they cover the ends of the edges.
        drawImageMirrored(g, game.windowTiles, 0, x + width, y, 24, true);
        // bottom corners
        g.drawImage(game.windowTiles[3], x, y + height, 36);
        drawImageMirrored(g, game.windowTiles, 3, x + width, y + height, 40, true);
    }

    /**
     * A 90-px box holds the three helpMenu rows, 30 px apart from centerY - 30. Languages 4 and 5
     * widen it to 160 px.
     */
    public final void drawHelpMenu(Graphics g) {
        int width = 130;
        if (game.languageIndex == 4 || game.languageIndex == 5) {
            width = 160;
        }
        int y = centerY - 30;
        int x = centerX - (width >> 1) + 28;

        drawBackground(g);
        drawFramedBox(g, centerX - (width >> 1), centerY - 45, width, 90);
        drawText(g, optionsMenu[3], centerX, topY, 17, -1, 16777215);

        for (int i = 0; i < helpMenu.length; i++) {
            if (GameScreen.menuIndex == i) {
                // Sprite 0 marks the selected row and its label is white. Every other row gets
                // sprite 1 and an orange label.
                drawSprite(g, (byte) 0, x - 11, y, 3);
                drawText(g, helpMenu[i], x, y, 6, -1, 16777215);
            } else {
                drawSprite(g, (byte) 1, x - 11, y, 3);
                drawText(g, helpMenu[i], x, y, 6, -1, 15759618);
            }
            y += 30;
        }

        drawBottomButtons(g, "\u67e5\u770b", "\u8fd4\u56de");
    }

    /**
     * The box is 120 px high, with four rows 30 px apart from centerY - 45, so the last row sits
     * at centerY + 45. Language 4 widens it to 132 px and language 1 to 142 px.
     */
    public final void drawMainMenu(Graphics g) {
        int width = 124;
        if (game.languageIndex == 4) {
            width = 132;
        } else if (game.languageIndex == 1) {
            width = 142;
        }
        int y = centerY - 30 - 15;
        int x = centerX - (width >> 1) + 28;

        drawBackground(g);
        // The menu box is drawn only once game.menuVisible is set. The exit dialog uses dialogChoice as
        // its cursor.
        if (game.menuVisible) {
            drawFramedBox(g, centerX - (width >> 1), centerY - 60, width, 120);
            drawText(g, "\u4e3b\u83dc\u5355", centerX, topY, 17, -1, 16777215);
            for (int i = 0; i < mainMenu.length; i++) {
                if (GameScreen.menuIndex == i) {
                    drawSprite(g, (byte) 0, x - 11, y, 3);
                    drawText(g, mainMenu[i], x, y, 6, -1, 16777215);
                } else {
                    drawSprite(g, (byte) 1, x - 11, y, 3);
                    drawText(g, mainMenu[i], x, y, 6, -1, 15759618);
                }
                y += 30;
            }
        }

        if (GameScreen.dialogOpen) {
            // The exit dialog is drawn over the menu box, which stays visible beneath it.
            drawChoiceDialog(g, "\u9000\u51fa\u6e38\u620f\uff1f", yesNo, GameScreen.dialogChoice);
        }

        drawBottomButtons(g, "\u9009\u62e9", "");
    }

    public final void drawLanguageMenu(Graphics g) {
        // langLoaded works once: it places the cursor on the current language when the screen is
        // entered.
        if (game.langLoaded) {
            GameScreen.menuIndex = game.languageIndex;
            game.langLoaded = false;
        }

        // rowY starts at centerY - 44 and each row is drawn 26 px above it. The first row is at
        // centerY - 70 and the seventh at centerY - 70 + 6 * 23 = centerY + 68, inside the box
        // that runs from centerY - 87 to centerY + 88.
        int height = 25 * languages.length;
        int rowY = centerY - 23 - 11 - 10;
        int x = centerX - 60 + 28;

        drawBackground(g);
        if (game.menuVisible) {
            drawFramedBox(g, centerX - 60, centerY - (height >> 1), 120, height);
            drawText(g, languageTitle, centerX, topY, 17, -1, 16777215);
            for (int i = 0; i < languages.length; i++) {
                if (GameScreen.menuIndex == i) {
                    drawSprite(g, (byte) 0, x - 11, rowY - 26, 3);
                    drawText(g, languages[i], x, rowY - 26, 6, -1, 16777215);
                } else {
                    drawSprite(g, (byte) 1, x - 11, rowY - 26, 3);
                    drawText(g, languages[i], x, rowY - 26, 6, -1, 15759618);
                }
                rowY += 23;
            }
        }

        // States 23 and 24 both show this screen; only state 24 adds a back label.
        if (game.gameState == 23) {
            drawBottomButtons(g, "\u9009\u62e9", "");
        } else {
            drawBottomButtons(g, "\u9009\u62e9", "\u8fd4\u56de");
        }
    }

    public final void drawOptionsMenu(Graphics g) {
        int width = 124;
        if (game.languageIndex == 2) {
            width = 162;
        }
        int y = centerY - 30 - 15;
        int x = centerX - (width >> 1) + 28;

        drawBackground(g);
        drawFramedBox(g, centerX - (width >> 1), centerY - 64, width, 128);
        drawText(g, "\u9009\u9879", centerX, topY, 17, -1, 16777215);

        for (int i = 0; i < optionsMenu.length; i++) {
            // Every label gets a trailing space, so the indexOf(' ') below always finds one and
            // substring never receives -1.
            String label = optionsMenu[i] + " ";
            if (i == 0) {
                label = label + (game.soundEnabled ? "\u5f00" : "\u5173");
            }
            String firstWord = "";
            String restWords = "";

            // With no inner space, firstWord is the whole label and restWords is empty.
            if (game.languageIndex == 2 && i == 2) {
                firstWord = label.substring(0, label.indexOf(' '));
                restWords = label.substring(label.indexOf(' ') + 1, label.length());
            }

            if (GameScreen.menuIndex == i) {
                drawSprite(g, (byte) 0, x - 11, y, 3);
                // For language 2, item 2 is drawn as two parts. The second part starts charWidth *
                // firstWord.length() + 4 px from the first.
                if (game.languageIndex == 2 && i == 2) {
                    drawText(g, firstWord, x, y, 6, -1, 16777215);
                    drawText(g, restWords, x + game.charWidth * firstWord.length() + 4, y, 6, -1, 16777215);
                } else {
                    drawText(g, label, x, y, 6, -1, 16777215);
                }
            } else {
                drawSprite(g, (byte) 1, x - 11, y, 3);
                if (game.languageIndex == 2 && i == 2) {
                    drawText(g, firstWord, x, y, 6, -1, 15759618);
                    drawText(g, restWords, x + game.charWidth * firstWord.length() + 4, y, 6, -1, 15759618);
                } else {
                    drawText(g, label, x, y, 6, -1, 15759618);
                }
            }
            y += 30;
        }

        // Row 0, the sound row, gets a different left-key label from every other row.
        switch (GameScreen.menuIndex) {
        case 0:
            drawBottomButtons(g, "\u5207\u6362", "\u8fd4\u56de");
            break;
        default:
            drawBottomButtons(g, "\u67e5\u770b", "\u8fd4\u56de");
            break;
        }
    }

    public final void drawTeamMenu(Graphics g) {
        // The box is screenWidth - 6 wide and 158 px high, with four rows 32 px apart from centerY
        // - 48. The cursor sits at x - 16, the label at x - 9 and the badge at x - 37.
        int width = screenWidth - 6;
        int y = centerY - 32 - 16;
        int x = centerX - (width >> 1) + 56;

        drawBackground(g);
        drawFramedBox(g, centerX - (width >> 1), centerY - 79, width, 158);
        drawText(g, mainMenu[0], centerX + 2, topY, 17, -1, 16777215);

        for (byte i = 0; i < opponentNames.length; i++) {
            String label = opponentNames[i] + " ";
            if (GameScreen.menuIndex == i) {
                drawSprite(g, (byte) 0, x - 16, y, 3);
                drawText(g, label, x - 9, y, 6, -1, 16777215);
            } else {
                drawSprite(g, (byte) 1, x - 16, y, 3);
                // A team counts as unlocked if i < quickUnlockCount, and the first team always counts
                // as unlocked while quickUnlockCount is 0. Locked rows use grey text and image 7
                // instead of badge 3 + i. The selected row is always white.
                if (i < game.quickUnlockCount || (game.quickUnlockCount == 0 && i == 0)) {
                    drawText(g, label, x - 9, y, 6, -1, 15759618);
                } else {
                    drawText(g, label, x - 9, y, 6, -1, 5592405);
                }
            }
            // The badge follows the same unlock rule as the text colour but also applies to the
            // selected row, so a locked team shows image 7 even with the cursor on it.
            if (i < game.quickUnlockCount || (game.quickUnlockCount == 0 && i == 0)) {
                drawImageByIndex(g, 3 + i, x - 23 - 14, y, 3);
            } else {
                drawImageByIndex(g, 7, x - 23 - 14, y, 3);
            }
            y += 32;
        }

        drawBottomButtons(g, "\u9009\u62e9", "\u8fd4\u56de");
    }

    public final void drawScoreMenu(Graphics g) {
        // The 158-px square box holds ten rows 12 px apart from centerY - 53. Ranks are
        // right-aligned at x, names left-aligned at x, and scores right-aligned 12 px inside the
        // box's right edge.
        int y = centerY - 79 + 26;
        int x = centerX - 79 + 30;

        drawBackground(g);

        // Nothing but the background shows until game.scoresVisible is set.
        if (game.scoresVisible) {
            drawFramedBox(g, centerX - 79, centerY - 79, 158, 158);
            drawText(g, "\u9ad8\u5206", centerX, topY, 17, -1, 16777215);
            // Always ten rows, 12 px apart, so highScoreNames and highScores must each have at least ten
            // entries.
            for (byte i = 0; i < 10; i++) {
                drawText(g, (i + 1) + "-", x, y + i * 12, 10, -1, 15759618);
                drawText(g, game.highScoreNames[i], x, y + i * 12, 6, -1, 16777215);
                drawText(g, game.highScores[i] + " pt", centerX + 79 - 12, y + i * 12, 10, -1, 15759618);
            }
        }

        if (GameScreen.dialogOpen) {
            drawChoiceDialog(g, "\u5206\u6570\u6e05\u96f6", yesNo, GameScreen.dialogChoice);
        }
        // The reset notice is a framed box with centred text, drawn over the dialog if both are
        // set.
        if (GameScreen.resetNoticeShown) {
            int width = screenWidth - 10;
            drawFramedBox(g, centerX - (width >> 1), centerY - 45, width, 90);
            drawWrappedText(g, "\u9ad8\u5206\u6e05\u96f6", leftMargin + 8, centerY - game.lineHeight, -1, 15759618, true, true);
        }

        // The reset label appears only when no overlay is open and game.nameSaved is set. An open
        // dialog shows only the select label, and any other case shows only back.
        if (!GameScreen.resetNoticeShown && !GameScreen.dialogOpen && game.nameSaved) {
            drawBottomButtons(g, "\u91cd\u7f6e\u5206\u6570", "\u8fd4\u56de");
        } else if (GameScreen.dialogOpen) {
            drawBottomButtons(g, "\u9009\u62e9", "");
        } else {
            drawBottomButtons(g, "", "\u8fd4\u56de");
        }
    }

    /**
     * Returns the index just past the first space or newline at or after start, or s.length() if
     * there is none. For "ab cd", start 0 gives 3 and start 3 gives 5. A start at or past the end
     * returns start.
     */
    public static final int findWordEnd(String s, int start) {
        int len = s.length();
        int i = start;

        for (int j = start; j < len; j++) {
            i++;
            char ch = s.charAt(j);
            if (ch == ' ' || ch == '\n') return i;
        }

        return i;
    }

    public final void drawWrappedText(Graphics g, String text, int startX, int startY, int dummy,
                                      int color, boolean center, boolean unlimitedLines) {
        // A fixed 50-px limit, which matters only when unlimitedLines is false.
        drawWrappedTextLimited(g, text, startX, startY, dummy, color, center, unlimitedLines, 50);
    }

    /**
     * Word-wraps text on the assumption that every character is charWidth pixels wide. A segment
     * ending in "| " forces a line break, and a segment ending in "#^" stops drawing. Wrapping
     * starts at character index game.wrapStartIndex, not at 0.
     */
    public final void drawWrappedTextLimited(Graphics g, String text, int startX, int startY, int dummy,
                                             int color, boolean center, boolean unlimitedLines, int maxHeight) {
        int lineX = startX;
        int lineY = startY;
        int textLen = text.length();
        String centeredBuffer = "";
        // The start index comes from the shared game, so leaving wrapStartIndex non-zero skips
        // that many characters in every text drawn through here.
        int segStart = game.wrapStartIndex;
        int segEnd = 0;
        int lineIndex = 0;

        while (segStart < textLen) {
            // Segments keep their trailing space or newline. A long run with no space is a single
            // segment and is never split: it starts a new line and may run past the right margin.
            segEnd = findWordEnd(text, segStart);
            String segment = text.substring(segStart, segEnd);
            // Trimming drops the space of a "| " marker, so hard breaks only take effect for
            // centred text or in state 21.
            if (game.gameState != 21 && !center) {
                segment = segment.trim();
            }

            // measure segment width
            int segWidth;
            // The "| " marker takes up no width. For example, "ab| " measures (4 - 2) * charWidth.
            if (segment.endsWith("| ")) {
                segWidth = (segment.length() - 2) * game.charWidth;
            } else if (segment.endsWith(" ")) {
                // A plain trailing space does not count towards the width test either.
                segWidth = (segment.length() - 1) * game.charWidth;
            } else {
                segWidth = segment.length() * game.charWidth;
            }

            // stop at end marker
            if (segment.endsWith("#^")) {
                break;
            }

            // wrap to next line if width exceeded
            if (lineX + segWidth >= screenWidth - startX) {
                // The right margin mirrors startX. With startX 14 on a 240-px screen, a segment
                // wraps once it would reach x 226.
                lineIndex++;
                // When unlimitedLines is false, the limit is (lineIndex + 1) * lineHeight <=
                // maxHeight. With lineHeight 12 and a limit of 50, lineIndex 3 passes (48)
                // and lineIndex 4 stops (60), so at most four lines are drawn.
                if (!unlimitedLines && startY + (lineIndex + 1) * game.lineHeight > startY + maxHeight &&
                        segEnd <= textLen) {
                    break;
                }
                // When centring, the finished line is drawn as one string centred on the screen
                // before the segment moves down.
                if (center) {
                    drawText(g, centeredBuffer, centerX, lineY, 17, dummy, color);
                    centeredBuffer = "";
                }
                lineX = startX;
                lineY += game.lineHeight;
                lineCount++;
            }

            // segStart moves on here, so a break at the later line-limit check does not draw this
            // segment twice.
            segStart = segEnd;

            // strip separator marker if present
            String visible;
            if (segment.endsWith("| ")) {
                visible = segment.substring(0, segment.length() - 2);
            } else {
                visible = segment;
            }

            // draw or accumulate centered text
            if (center) {
                // Centred text is collected per line and drawn only when the line wraps, hits a
                // hard break or the text ends.
                centeredBuffer = centeredBuffer + visible;
            } else {
                drawText(g, visible, lineX, lineY, 20, dummy, color);
            }

            // advance X
            int advance;
            // After "| " the pen still advances one character width, (length - 1) * charWidth. This
            // does not matter, because the hard break below resets lineX.
            if (segment.endsWith("| ")) {
                advance = (segment.length() - 1) * game.charWidth;
            } else {
                advance = segment.length() * game.charWidth;
            }
            if (center) {
                lineX += advance;
            } else if (segment.length() < 3) {
                // Left-aligned segments of one or two characters get an extra character-width gap.
                // With charWidth 6, "ab" advances 12 + 6 = 18 px.
                lineX += advance + game.charWidth;
            } else {
                lineX += advance;
            }

            // handle hard line break after "| "
            if (segment.endsWith("| ")) {
                if (center) {
                    drawText(g, centeredBuffer, centerX, lineY, 17, dummy, color);
                    centeredBuffer = "";
                }
                lineX = startX;
                // A hard break steps 8 px further than a soft wrap. With lineHeight 12 that is 20
                // px instead of 12.
                lineY += game.lineHeight + 8;
                lineCount++;
                lineIndex++;
                if (!unlimitedLines && startY + (lineIndex + 1) * game.lineHeight > startY + maxHeight &&
                        segEnd <= textLen) {
                    break;
                }
            }
        }

        // flush any remaining centered text
        if (center) {
            // This final draw also runs with an empty buffer when the text ended on a break.
            drawText(g, centeredBuffer, centerX, lineY, 17, dummy, color);
        }

        // lineCount is static and shared. It ends up holding the number of line breaks in the last
        // text drawn. game.helpLineCount is only updated when that count is not zero.
        lineCount = lineIndex;
        if (lineCount != 0) {
            game.helpLineCount = (byte) lineCount;
        }
    }

    public final void drawHelpScreen(Graphics g) {
        // helpScroll is the scroll offset. The up arrow shows while it is negative, and the down
        // arrow until it equals game.helpScrollMin.
        int textY = 27 + topY + game.helpScroll;
        // Text starts 70 px left of centre, and helpScroll moves it vertically.
        int textX = centerX - 79 + 9;

        drawBackground(g);
        // menuIndex selects the help page and must be 0-2 to index helpPages and helpMenu.
        drawWrappedText(g, helpPages[GameScreen.menuIndex], textX, textY, -1, 16777215, true, true);

        // The background is repainted into the top 39 px and the bottom 24 px. This hides scrolled
        // text that reached the title or the soft keys; the title is drawn after it.
        g.setClip(leftMargin, topY, screenWidth, 39);
        drawBackground(g);
        g.setClip(0, 0, screenWidth, screenHeight);

        g.setClip(0, screenHeight - 24, screenWidth, 31);
        drawBackground(g);
        g.setClip(0, 0, screenWidth, screenHeight);

        // The page title comes from helpMenu at the same menuIndex as the page.
        drawWrappedText(g, helpMenu[GameScreen.menuIndex], textX, topY + 15, -1, 15759618, true, true);

        // Both arrows sit at the screen centre: the down arrow one lineHeight from the bottom, the
        // up arrow at y 11.
        if (game.helpScroll != game.helpScrollMin) {
            drawDownArrow(g, centerX - 2, screenHeight - game.lineHeight);
        }
        if (game.helpScroll < 0) {
            drawUpArrow(g, centerX - 2, 11);
        }

        drawBottomButtons(g, "", "\u8fd4\u56de");
    }

    public final void drawStartGameScreen(Graphics g) {
        int nameY = topY + 30;
        int opponentY = nameY + 40;

        drawBackground(g);
        drawText(g, "\u5f00\u59cb\u6e38\u620f", centerX, topY, 17, -1, 16777215);

        // The framed box spans 15 line heights plus 15 px from y 15. The story text is centred
        // below the opponent bar with unlimitedLines false, so it stops after 50 px of lines.
        drawFramedBox(g, 8, 15, screenWidth - 16, 15 * game.lineHeight + 15);
        drawWrappedText(g, storyText[GameScreen.menuIndex], 14, opponentY + 25, -1, 16777215, true, false);

        g.setColor(1973790);
        // Two dark name bars, one lineHeight + 5 px tall: the player's starts at x 26 and the
        // opponent's at x 13. Image 4 is centred between them.
        g.fillRoundRect(26, nameY, screenWidth - 43, game.lineHeight + 5, 8, 8);
        g.fillRoundRect(13, opponentY, screenWidth - 43, game.lineHeight + 5, 8, 8);
        g.drawImage(game.images[4], centerX, nameY + game.lineHeight + 17, 3);

        drawText(g, "\u5c0f\u5c0f\u7f57", leftMargin + 48, nameY + 2, 20, -1, 15759618);
        // The opponent name is right-aligned (anchor 24) at screenWidth - 44, inside the lower
        // bar.
        int opponentX = screenWidth - 32 - 14 + 2;
        if (GameScreen.menuIndex == 0) {
            drawText(g, opponentNames[GameScreen.menuIndex] + " ", opponentX, opponentY + 2, 24, -1, 15759618);
        } else if (GameScreen.menuIndex == 2 && game.languageIndex == 4) {
            drawText(g, opponentNames[GameScreen.menuIndex] + " ", opponentX, opponentY + 2, 24, -1, 15759618);
        } else if (GameScreen.menuIndex == 3 && game.languageIndex == 1) {
            drawText(g, opponentNames[GameScreen.menuIndex] + " ", opponentX, opponentY + 2, 24, -1, 15759618);
        } else if (GameScreen.menuIndex == 3 && (game.languageIndex == 3 || game.languageIndex == 4)) {
            drawText(g, opponentNames[GameScreen.menuIndex] + " ", opponentX, opponentY + 2, 24, -1, 15759618);
        } else if (GameScreen.menuIndex == 3) {
            drawText(g, opponentNames[GameScreen.menuIndex] + " ", opponentX, opponentY + 2, 24, -1, 15759618);
        } else {
            drawText(g, opponentNames[GameScreen.menuIndex] + " ", opponentX, opponentY + 2, 24, -1, 15759618);
        }

        // Images 8 and 9 sit at the left end of the upper bar and the right end of the lower one.
        g.drawImage(game.images[8], 32, nameY + 10, 3);
        g.drawImage(game.images[9], screenWidth - 32, opponentY + 10, 3);
    }

    public final void drawNewItemScreen(Graphics g) {
        int titleY = topY;
        int panelY = titleY + 40;

        drawBackground(g);
        // The heading is drawn as centred wrapped text at topY, limited to 50 px of lines.
        drawWrappedText(g, "\u65b0\u7684\u8d85\u5f3a\u9053\u5177\uff01", leftMargin + 14, titleY, -1,
                16777215, true, false);

        // Language 1 makes the box 2 px taller.
        if (game.languageIndex == 1) {
            drawFramedBox(g, 8, panelY, screenWidth - 16, 12 * game.lineHeight + 12);
        } else {
            drawFramedBox(g, 8, panelY, screenWidth - 16, 12 * game.lineHeight + 10);
        }

        // cupRound must be 1-4 here, because it indexes both imageGroups[4] and itemDescriptions
        // through cupRound - 1.
        g.drawImage(game.imageGroups[4][game.cupRound - 1], centerX, panelY + 17, 17);
        // The "| " breaks in the fixed prefix put the item description on its own lines, at x 65
        // and 40 px below the box top.
        drawWrappedText(g,
                "\u795d\u8d3a\u4f60\u83b7\u5f97\u4e86\u4e00| \u4e2a\u65b0\u7684\u8d85\u7ea7\u9053\u5177\uff01| "
                        + itemDescriptions[game.cupRound - 1],
                65, panelY + 40, -1, 16777215, true, true);
        drawBottomButtons(g, "", "\u8fd4\u56de");
    }

    public final void drawNextMatchScreen(Graphics g) {
        int width = screenWidth - 6;
        // The box is 166 px high from centerY - 83, and rows start at centerY - 48 and step 32 px.
        // Names are at x, badges at x - 14, and the two score columns at x + 86 and x + 116.
        int y = centerY - 83 + 35;
        int x = centerX - (width >> 1) + 34;

        drawBackground(g);
        drawFramedBox(g, centerX - (width >> 1), centerY - 83, width, 166);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        drawText(g, mainMenu[1], centerX, topY, 17, -1, 16777215);

        // Anchor 33 is BOTTOM | HCENTER, so both column headers sit 10 px above the first row.
        drawImageByIndex(g, 8, x + 82, y - 10, 33);
        drawImageByIndex(g, 9, x + 112, y - 10, 33);

        // Two 1-px lines side by side at x + 99 and x + 100 separate the two score columns over
        // 125 px.
        g.setColor(5066061);
        g.drawLine(x + 86 + 13, y - 10, x + 86 + 13, y + 115);
        g.setColor(2302755);
        g.drawLine(x + 86 + 14, y - 10, x + 86 + 14, y + 115);

        for (byte i = 0; i < opponentNames.length; i++) {
            String label = opponentNames[i];
            if (i == opponentNames.length - 1) {
                label = label + " ";
            }

            // Teams before cupRound are reached. The row at cupRound - 1 is the current one
            // and drawn in white, earlier rows in orange, later ones in grey with image 7.
            if (i < game.cupRound) {
                // Example with cupRound 2 and cupLeg 1: row 0 is orange with both scores, row 1 is
                // white with none, and rows 2-3 are grey. Once cupLeg is 2, row 1 also shows its
                // left score.
                drawImageByIndex(g, 3 + i, x - 14, y - 9, 17);
                if (i == game.cupRound - 1) {
                    if (shortLabels) {
                        drawText(g, opponentNamesShort[i], x, y, 6, -1, 16777215);
                        drawText(g, opponentSuffixes[i], x + 15, y + game.lineHeight, 6, -1, 16777215);
                    } else {
                        drawText(g, label, x - 4, y, 6, -1, 16777215);
                    }
                } else {
                    if (shortLabels) {
                        drawText(g, opponentNamesShort[i], x, y, 6, -1, 15759618);
                        drawText(g, opponentSuffixes[i], x + 15, y + game.lineHeight, 6, -1, 15759618);
                    } else {
                        drawText(g, label, x - 4, y, 6, -1, 15759618);
                    }
                }
            } else {
                drawImageByIndex(g, 7, x - 14, y - 9, 17);
                if (shortLabels) {
                    drawText(g, opponentNamesShort[i], x, y, 6, -1, 5592405);
                    drawText(g, opponentSuffixes[i], x + 15, y + game.lineHeight, 6, -1, 5592405);
                } else {
                    drawText(g, label, x - 4, y, 6, -1, 5592405);
                }
            }

            // Every row gets a sprite-1 slot in both columns, whether or not a score is drawn on
            // it.
            drawSprite(g, (byte) 1, x + 86, y, 3);
            drawSprite(g, (byte) 1, x + 86 + 30, y, 3);

            // legResults holds the left scores in 0-3 and the right scores in 4-7. The left score
            // also shows for the current row once cupLeg is 2. The right score shows only for
            // rows before the current one.
            if (i < game.cupRound - 1 || (i <= game.cupRound - 1 && game.cupLeg == 2)) {
                drawImageByIndex(g, 10, x + 86, y + 4, 33);
                drawText(g, game.legResults[i], x + 86, y + 3, 17, -1, 16777215);
            }
            if (i < game.cupRound - 1) {
                drawImageByIndex(g, 10, x + 86 + 28, y + 4, 33);
                drawText(g, game.legResults[i + 4], x + 86 + 30, y + 3, 17, -1, 16777215);
            }

            y += 32;
        }

        drawBottomButtons(g, "\u7ee7\u7eed\u4e0b\u573a\u6bd4\u8d5b", "\u8fd4\u56de");
    }

    /**
     * When the app is hidden, the screen is recorded and the game suspended. If a match (screen
     * 15) was running, it is switched to the pause screen (-2). resetPauseCursor then puts the pause
     * cursor back on the first item.
     */
    public final void hideNotify() {
        // pressedKey is cleared so a key held while the app was hidden is not acted on later.
        game.pressedKey = 0;
        // prevState is stored before the switch below, so for a match it keeps 15.
        game.prevState = game.gameState;
        game.stopMusicIfStarted();
        if (game.gameState == 15) {
            game.gameState = -2;
            game.pressedKey = 0;
            game.resetPauseCursor = true;
        }
    }

    public final void showNotify() {
        // Clears any key code that arrived around the visibility change.
        game.pressedKey = 0;
    }

    /**
     * A 5-px-wide, 3-row triangle whose base is at y and whose tip is 2 px above. drawDownArrow
     * draws the same shape pointing below y.
     */
    public final void drawUpArrow(Graphics g, int x, int y) {
        g.setColor(16777215);
        g.drawLine(x, y, x + 4, y);
        g.drawLine(x + 1, y - 1, x + 3, y - 1);
        g.drawLine(x + 2, y - 2, x + 2, y - 2);
    }

    public final void drawDownArrow(Graphics g, int x, int y) {
        g.setColor(16777215);
        g.drawLine(x, y, x + 4, y);
        g.drawLine(x + 1, y + 1, x + 3, y + 1);
        g.drawLine(x + 2, y + 2, x + 2, y + 2);
    }

    /**
     * Anchor 0 means TOP | LEFT in MIDP, so the label goes in the top left corner of a black
     * screen.
     */
    public final void drawScoreOverlay(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        if (game.scoreDigitIndex == 0) {
            g.drawString("Player score: ", 0, 0, 0);
        } else {
            g.drawString("Opponent score: ", 0, 0, 0);
        }
    }

    public final void drawCredits(Graphics g) {
        // A local copy is walked, so drawing does not change game.creditsScroll.
        byte index = game.creditsScroll;
        int color = 0;

        g.setColor(0);
        drawBackground(g);

        // lineY is advanced before each draw, and text is anchored at its bottom (33). From
        // creditsScroll 0, the entries end at y 35, 55, 67, 87 and so on.
        int lineY = topY + 15;
        // Drawing starts from entry creditsScroll and stops before screenHeight - 30 or at the last
        // entry. Entry 2 is followed by the MIDlet-Version application property and uses a 12 px
        // step; every other entry uses 20 px.
        while (lineY < screenHeight - 30 && index < creditsText.length) {
            color = 16777215;
            if (isCreditsHeading(index)) {
                color = 15759618;
            }

            if (index == 2) {
                drawText(g, creditsText[index++] + game.midlet.getAppProperty("MIDlet-Version"),
                        centerX, lineY += 12, 33, -1, color);
            } else {
                drawText(g, creditsText[index++], centerX, lineY += 20, 33, -1, color);
            }
        }

        // The down arrow shows while creditsScroll is below 15, and the up arrow while it is above
        // 0.
        if (game.creditsScroll < 15) {
            drawDownArrow(g, centerX - 2, screenHeight - game.lineHeight);
        }
        if (game.creditsScroll > 0) {
            drawUpArrow(g, centerX - 2, 11);
        }

        drawBottomButtons(g, "", "\u8fd4\u56de");
    }

    /**
     * Resets the clip, then draws the screen for game.gameState. States 0 and any unlisted
     * value draw nothing.
     */
    public final void drawCurrentScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (game.gameState) {
        case -2:
            drawPauseScreen(g);
            return;
        case 0:
            return;
        case 2:
            drawSplash(g);
            return;
        case 3:
            drawSoundMenu(g);
            return;
        case 4:
            drawLoadingScreen(g);
            return;
        case 5:
            drawMainMenu(g);
            return;
        case 6:
            drawOptionsMenu(g);
            return;
        case 7:
            drawTeamMenu(g);
            return;
        case 8:
            drawScoreMenu(g);
            return;
        case 11:
            drawNewItemScreen(g);
            return;
        case 12:
            drawNextMatchScreen(g);
            return;
        case 13:
            drawStartGameScreen(g);
            // The loading bar is drawn over the start-game screen in the same state.
            drawMatchLoadingBar(g);
            return;
        case 15:
            // While game.collectingDigits is set the match frame is not drawn, so followTarget and
            // the banner updates do not run.
            if (game.collectingDigits) {
                drawScoreOverlay(g);
                return;
            }
            drawGameFrame(g);
            return;
        case 16:
            drawCredits(g);
            return;
        case 17:
            drawHelpScreen(g);
            return;
        case 18:
            drawHelpMenu(g);
            return;
        case 19:
            drawEndingPicture(g);
            return;
        case 20:
            drawStartScreen(g);
            return;
        case 21:
            drawNameEntry(g);
            return;
        case 22:
            drawResumePrompt(g);
            break;
        case 23:
            drawLanguageMenu(g);
            return;
        case 24:
            drawLanguageMenu(g);
            return;
        default:
            break;
        }
    }

    public final void drawResumePrompt(Graphics g) {
        drawBackground(g);
        // The question is centred one lineHeight above the screen centre and limited to 50 px of
        // lines. The yes and no words serve as soft key labels.
        drawWrappedText(g, "\u6e38\u620f\u6b63\u5728\u8fdb\u884c\u4e2d\uff0c\u7ee7\u7eed\u4e48\uff1f", leftMargin + 10, centerY - game.lineHeight, -1,
                16777215, true, false);
        drawBottomButtons(g, yesNo[0], yesNo[1]);
    }

    public final void drawNameEntry(Graphics g) {
        // The panel starts 60 px below the top. The score line sits 30 px above the panel, and the
        // name field 20 px inside it.
        int y0 = topY + 60;
        drawBackground(g);
        drawText(g, "\u9ad8\u5206", centerX, topY, 17, -1, 16777215);
        drawFramedBox(g, 8, y0, screenWidth - 16, 9 * game.lineHeight + 5 + 10);
        drawText(g, "\u73a9\u5bb6\u540d", centerX, y0 + 5 - 3, 17, -1, 15759618);
        drawText(g, "\u603b\u6210\u7ee9\uff1a" + game.displayScore + " pts", centerX, y0 - 30, 17, -1, 16777215);

        // A grey field with two darker lines along its bottom and one on its right gives the entry
        // box a sunken edge.
        g.setColor(4473924);
        g.fillRect(18, y0 + 20, screenWidth - 36, game.lineHeight + 5);
        g.setColor(2236962);
        g.drawLine(18, y0 + 20 + game.lineHeight + 5, 17 + screenWidth - 36, y0 + game.lineHeight + 25);
        g.setColor(3355443);
        g.drawLine(18, y0 + 19 + game.lineHeight + 5, 17 + screenWidth - 36, y0 + game.lineHeight + 24);
        g.setColor(2236962);
        g.drawLine(18 + screenWidth - 36, y0 + 20, 18 + screenWidth - 36, y0 + game.lineHeight + 25);

        // The typed name, the letter still being chosen and an underscore cursor are drawn
        // left-aligned, 60 px left of centre.
        drawText(g, game.playerName + game.pendingLetter + "_", centerX - 60, y0 + 22, 20, -1, 16777215);
        // Left-aligned with unlimitedLines false, so this key help is limited to the default 50 px of
        // lines.
        drawWrappedText(g, "*\u952e-\u5220\u9664 | #\u952e-\u786e\u5b9a | 0-9-\u8f93\u5165", leftMargin + 18, y0 + 60, -1, 16777215, false, false);
        drawBottomButtons(g, "\u786e\u5b9a", "");
    }

    /**
     * Matches only the listed indexes. Within creditsText's 19 entries, this makes entries 0, 1,
     * 4, 6, 9, 12, 15 and 18 orange.
     */
    private boolean isCreditsHeading(byte i) {
        return i == 0 || i == 1 || i == 4 || i == 6 || i == 9 || i == 12 || i == 15
                || i == 18 || i == 21 || i == 25 || i == 26 || i == 34
                || i == 39 || i == 42 || i == 48;
    }

    public final void drawMatchHud(Graphics g) {
        // Image 7 goes top-centre behind the score and clock, and image 2 in the lower right
        // corner.
        g.drawImage(game.images[7], centerX, topY, 17);
        g.drawImage(game.images[2], screenWidth, screenHeight, 40);

        // Which score goes on the left of centre swaps with matchPeriod.
        if (GameScreen.matchPeriod == 0) {
            // Anchor 24 right-aligns the first score at centerX - 2, and anchor 20 left-aligns the
            // second at centerX + 3, so the two scores flank the centre.
            drawText(g, String.valueOf(GameScreen.homeGoals), centerX - 2, topY + 6, 24, -1, 16777215);
            drawText(g, String.valueOf(GameScreen.awayGoals), centerX + 3, topY + 6, 20, -1, 16777215);
        } else {
            drawText(g, String.valueOf(GameScreen.awayGoals), centerX - 2, topY + 6, 24, -1, 16777215);
            drawText(g, String.valueOf(GameScreen.homeGoals), centerX + 3, topY + 6, 20, -1, 16777215);
        }

        // matchClock >> 4 / 125 is matchClock / 2000, giving minutes. In the half where
        // matchPeriod == 1, 45 is added to the minutes.
        String minutes = String.valueOf((GameScreen.matchClock >> 4) / 125L);
        if (GameScreen.matchPeriod == 1) {
            minutes = String.valueOf(45L + (GameScreen.matchClock >> 4) / 125L);
        }
        // The seconds come from matchClock % 2000 in steps of 20 ms, 0-99, scaled down to
        // 0-59. For example, 4567 gives minutes 2, then 567 / 20 = 28, and 28 * 60 / 100 = 16,
        // shown as "02:16".
        String secondsText = String.valueOf((GameScreen.matchClock % 2000L) / 20L);
        // Values 0-9 get a leading zero, so substring(0, 2) always has two characters. The largest
        // value is 99, which gives 59.
        if (secondsText.length() < 2) {
            secondsText = "0" + secondsText;
        }
        String showSeconds = String.valueOf(Integer.parseInt(secondsText.substring(0, 2)) * 60 / 100);
        if (showSeconds.length() < 2) {
            showSeconds = "0" + showSeconds;
        }
        if (minutes.length() < 2) {
            minutes = "0" + minutes;
        }

        g.setColor(0xFF0000);
        // The clock is drawn bottom-centred at topY + 36.
        drawFontText(g, game.fontImages[2], minutes + ":" + showSeconds.substring(0, 2), centerX - 1, topY + 36, -2, 33);

        // The item icon and gauge show only when at least one item is unlocked for the current
        // mode: cupUnlockCount in cup matches, quickUnlockCount otherwise.
        if ((game.cupMatch && game.cupUnlockCount > 0) || (!game.cupMatch && game.quickUnlockCount > 0)) {
            // The icon is clipped to a 28 x 27 window, and the clip then goes back to the whole
            // screen.
            g.setClip(screenWidth - 41, screenHeight - 39, 28, 27);
            drawItemIcon(g, game.selectedItem, screenWidth - 44, screenHeight - 42, 20);
            g.setClip(leftMargin, topY, screenWidth, screenHeight);
            int barWidth;
            // The gauge is 28 px at full. While homeItemStatus[0] == 1 it shows homeItemStatus[2]
            // out of 50 (25 gives 14 px). Otherwise it shows 300 - homeItemStatus[3] out of 300
            // (homeItemStatus[3] = 150 gives 14 px).
            if (game.homeItemStatus[0] == 1) {
                g.setColor(13703975);
                barWidth = 28 * game.homeItemStatus[2] / 50;
            } else {
                g.setColor(10286125);
                barWidth = 28 * (300 - game.homeItemStatus[3]) / 300;
            }
            // The gauge is drawn 8 px from the bottom and 6 px tall, under the icon.
            g.fillRect(screenWidth - 41, screenHeight - 8, barWidth, 6);
        }

        // Only one banner is shown per frame. The order of priority is goal, then the bonus, then
        // the home side's power item, then the opponent's.
        if (game.goalBannerShown) {
            drawGoalMessage(g);
        } else if (game.bonusBannerShown) {
            drawBonusCheer(g);
        } else if (game.homeItemBannerShown) {
            drawItemCheer(g);
        } else if (game.awayItemBannerShown) {
            drawEventMessage(g);
        }

        // The pause screen draws its own panels, so these are skipped in state -2. Match over
        // takes priority over half time, and half time over extra time.
        if (game.gameState != -2) {
            if (GameScreen.matchOver) {
                drawResultPanel(g, matchPhaseTitles[0]);
            } else if (GameScreen.halfTimeShown) {
                drawResultPanel(g, matchPhaseTitles[1]);
            } else if (GameScreen.extraTimeShown) {
                drawResultPanel(g, matchPhaseTitles[2]);
            }
        }
    }

    /**
     * Labels sit 9 px above the bottom: the left one left-aligned 5 px from the left edge, the
     * right one right-aligned 5 px from the right edge. A null label is skipped.
     */
    public final void drawBottomButtons(Graphics g, String left, String right) {
        if (left != null && left != "") {
            drawText(g, left, leftMargin + 5, screenHeight - 6 - 3, 6, -1, 16777215);
        }
        if (right != null && right != "") {
            drawText(g, right, screenWidth - 5, screenHeight - 6 - 3, 10, -1, 16777215);
        }
    }

    /**
     * Anchors are turned into offsets by hand using the font's metrics, and the text is then drawn
     * at TOP | LEFT. With anchor 17 (TOP | HCENTER), a 40-px string at x 120 starts at 100; anchor
     * 33 lifts y by one font height.
     */
    public final void drawText(Graphics g, String text, int x, int y, int anchor, int dummy, int color) {
        g.setColor(color);

        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= font.getHeight();
        }
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= font.stringWidth(text) >> 1;
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= font.stringWidth(text);
        }
        // Handling VCENTER here lets callers pass anchors 6 and 10, which Graphics.drawString
        // itself rejects.
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= font.getHeight() >> 1;
        }

        int extraOffset = 0;
        // States 7, 12, 13 and 15 use -1, which feeds the grey background width below.
        if (game.gameState == 7 || game.gameState == 15 || game.gameState == 12 || game.gameState == 13) {
            extraOffset = -1;
        }

        // The clip is reset before and after drawing, so text is never cut by an earlier clip and
        // leaves none behind.
        g.setClip(0, 0, screenWidth, screenHeight);
        // Only these colours produce text: white 0xFFFFFF, red 0xFF0000, orange 0xF07902
        // (240,121,2) and grey 5592405. Any other colour draws nothing.
        if (color == 16777215) {
            drawFontText(g, game.fontImages[0], text, x, y, extraOffset, 20);
        } else if (color == 0xFF0000) {
            drawFontText(g, game.fontImages[2], text, x, y, extraOffset, 20);
        } else if (color == 15759618) {
            drawFontText(g, game.fontImages[1], text, x, y, extraOffset, 20);
        } else if (color == 5592405) {
            int saved = g.getColor();
            g.setColor(0);
            // The black box is charWidth * length * (1 + extraOffset) wide: 5 characters at
            // charWidth 6 give 30 px, and 0 px where extraOffset is -1. The colour restored
            // afterwards is the grey set at the top, and drawFontText draws in g's current colour,
            // so the text comes out grey.
            g.fillRect(x, y, game.charWidth * (text.length() + text.length() * extraOffset), game.lineHeight);
            g.setColor(saved);
            drawFontText(g, game.fontImages[0], text, x, y, extraOffset, 20);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Each opponentIndex 0-3 has its own grass, stripe and line colours.
     */
    public final void drawPitch(Graphics g) {
        switch (GameScreen.opponentIndex) {
        case 0:
            bgColor = 7556150;
            stripeColor = 8409916;
            lineColor = 11571557;
            break;
        case 1:
            bgColor = 7756339;
            stripeColor = 8150581;
            lineColor = 11571557;
            break;
        case 2:
            bgColor = 15859711;
            stripeColor = 15069938;
            lineColor = 11316396;
            break;
        case 3:
            bgColor = 4395570;
            stripeColor = 4395551;
            lineColor = 8871449;
            break;
        default:
            break;
        }

        g.setColor(bgColor);
        // The grass fill always covers 515 x 515 px from the screen origin, whatever the camera
        // position.
        g.fillRect(0, 0, 515, 515);
        g.setColor(stripeColor);
        // Two stripe bands, at world x 80-150 and 252-334, run between the touchlines.
        g.fillRect(leftStripeStartX + game.cameraX, outerTopY + game.cameraY,
                leftStripeEndX - leftStripeStartX, outerBottomY - outerTopY);
        g.fillRect(rightStripeStartX + game.cameraX, outerTopY + game.cameraY,
                rightStripeEndX - rightStripeStartX, outerBottomY - outerTopY);
        g.setColor(lineColor);

        // Each pass i moves both slanted goal lines i px outward and stretches them i px up and
        // down, making them lineWidth + 1 px wide.
        for (byte i = 0; i < (byte) (lineWidth + 1); i++) {
            g.drawLine(rightGoalLineTopX + i + game.cameraX, outerTopY - i + game.cameraY,
                    rightGoalLineBottomX + i + game.cameraX, outerBottomY + i + game.cameraY);
            g.drawLine(leftGoalLineTopX - i + game.cameraX, outerTopY - i + game.cameraY,
                    leftGoalLineBottomX - i + game.cameraX, outerBottomY + i + game.cameraY);
        }

        // The top touchline spans the top ends of the goal lines plus lineWidth on each side: from
        // x 58, 446 - 60 + 4 = 390 px wide. The bottom one starts at x 34 and is 470 - 36 + 4 =
        // 438 px wide.
        g.fillRect(leftGoalLineTopX - lineWidth + game.cameraX, outerTopY - lineWidth + game.cameraY,
                rightGoalLineTopX - leftGoalLineTopX + lineWidth * 2, lineWidth);
        g.fillRect(leftGoalLineBottomX - lineWidth + game.cameraX, outerBottomY + game.cameraY,
                rightGoalLineBottomX - leftGoalLineBottomX + lineWidth * 2, lineWidth);
        g.fillRect(midLineX + game.cameraX, outerTopY + game.cameraY, lineWidth, upperMidLineLength);
        g.fillRect(midLineX + game.cameraX, outerTopY + upperMidLineLength + circleHeight + game.cameraY,
                lineWidth, lowerMidLineLength);
        // drawArc from 0 through 360 degrees outlines the full ellipse, one pixel thick.
        g.drawArc(circleX + game.cameraX, outerTopY + upperMidLineLength + game.cameraY, circleWidth, circleHeight, 0, 360);

        // Each box line is drawn lineWidth times: horizontal edges step inward (top edges down,
        // bottom edges up) and front edges step right. For example, the right penalty box runs
        // from (390, 105) to (450, 105), from (400, 235) to (462, 235), and its front from (390,
        // 105) to (400, 235).
        for (int i = 0; i < lineWidth; i++) {
            g.drawLine(rightSmallBoxTopX + game.cameraX, smallBoxTopY + game.cameraY + i,
                    rightBoxBackTopX + game.cameraX, smallBoxTopY + game.cameraY + i);
            g.drawLine(rightSmallBoxBottomX + game.cameraX, smallBoxBottomY + game.cameraY - i,
                    rightBoxBackBottomX + game.cameraX, smallBoxBottomY + game.cameraY - i);
            g.drawLine(rightSmallBoxTopX + game.cameraX + i, smallBoxTopY + game.cameraY,
                    rightSmallBoxBottomX + game.cameraX + i, smallBoxBottomY + game.cameraY);
            g.drawLine(rightPenaltyBoxTopX + game.cameraX, penaltyBoxTopY + game.cameraY + i,
                    rightBoxBackTopX + game.cameraX, penaltyBoxTopY + game.cameraY + i);
            g.drawLine(rightPenaltyBoxBottomX + game.cameraX, penaltyBoxBottomY + game.cameraY - i,
                    rightBoxBackBottomX + game.cameraX, penaltyBoxBottomY + game.cameraY - i);
            g.drawLine(rightPenaltyBoxTopX + game.cameraX + i, penaltyBoxTopY + game.cameraY,
                    rightPenaltyBoxBottomX + game.cameraX + i, penaltyBoxBottomY + game.cameraY);
            g.drawLine(leftSmallBoxTopX + game.cameraX, smallBoxTopY + game.cameraY + i,
                    leftBoxBackTopX + game.cameraX, smallBoxTopY + game.cameraY + i);
            g.drawLine(leftSmallBoxBottomX + game.cameraX, smallBoxBottomY + game.cameraY - i,
                    leftBoxBackBottomX + game.cameraX, smallBoxBottomY + game.cameraY - i);
            g.drawLine(leftSmallBoxTopX + game.cameraX + i, smallBoxTopY + game.cameraY,
                    leftSmallBoxBottomX + game.cameraX + i, smallBoxBottomY + game.cameraY);
            g.drawLine(leftPenaltyBoxTopX + game.cameraX, penaltyBoxTopY + game.cameraY + i,
                    leftBoxBackTopX + game.cameraX, penaltyBoxTopY + game.cameraY + i);
            g.drawLine(leftPenaltyBoxBottomX + game.cameraX, penaltyBoxBottomY + game.cameraY - i,
                    leftBoxBackBottomX + game.cameraX, penaltyBoxBottomY + game.cameraY - i);
            g.drawLine(leftPenaltyBoxTopX + game.cameraX + i, penaltyBoxTopY + game.cameraY,
                    leftPenaltyBoxBottomX + game.cameraX + i, penaltyBoxBottomY + game.cameraY);
        }
    }

    /**
     * Draws in g's current colour and at the caller's anchor, using the small system font from
     * initLayout, which replaces any font set on g beforehand.
     */
    public final void drawFontText(Graphics g, Image[] glyphs, String text, int x, int y, int spacing, int anchor) {
        g.setFont(font);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws a 64-degree red wedge at the screen edge or corner when the controlled side 1 player
     * is not visible. x is tested against the span -cameraX .. viewWidth - cameraX, y
     * against -cameraY .. viewHeight - cameraY, and each is clamped to the nearer end when outside.
     */
    public final void drawControlledPlayerPointer(Graphics g) {
        g.setColor(0xFF0000);

        int targetX;
        int targetY;
        if (!GameScreen.isBetween(game.getPlayerX((byte) 1, GameScreen.controlledPlayer),
                -game.cameraX, GameScreen.viewWidth - game.cameraX)) {
            if (game.getPlayerX((byte) 1, GameScreen.controlledPlayer) < -game.cameraX) {
                targetX = -game.cameraX;
            } else {
                targetX = -game.cameraX + GameScreen.viewWidth;
            }
        } else {
            targetX = game.getPlayerX((byte) 1, GameScreen.controlledPlayer) + game.cameraX;
        }

        if (!GameScreen.isBetween(game.getPlayerY((byte) 1, GameScreen.controlledPlayer),
                -game.cameraY, GameScreen.viewHeight - game.cameraY)) {
            if (game.getPlayerY((byte) 1, GameScreen.controlledPlayer) < -game.cameraY) {
                targetY = -game.cameraY;
            } else {
                targetY = -game.cameraY + GameScreen.viewHeight;
            }
        } else {
            targetY = game.getPlayerY((byte) 1, GameScreen.controlledPlayer) + game.cameraY;
        }

        if (targetX == -game.cameraX && targetY == -game.cameraY) {
            // Every wedge is a 24 x 24 pie slice whose point is the box centre, 12 px in from its
            // corner, and which spans 64 degrees. MIDP measures angles counter-clockwise from
            // three o'clock, so this top-left slice covers 283-347 degrees, centred on 315, and
            // opens down and to the right.
            g.fillArc(-7, -7, 24, 24, 283, 64);
        } else if (targetX == -game.cameraX && targetY == -game.cameraY + GameScreen.viewHeight) {
            g.fillArc(-7, GameScreen.viewHeight - 5 - 12, 24, 24, 13, 64);
        } else if (targetX == -game.cameraX + GameScreen.viewWidth && targetY == -game.cameraY + GameScreen.viewHeight) {
            g.fillArc(GameScreen.viewWidth - 5 - 12, GameScreen.viewHeight - 5 - 12, 24, 24, 103, 64);
        } else if (targetX == -game.cameraX + GameScreen.viewWidth && targetY == -game.cameraY) {
            g.fillArc(GameScreen.viewWidth - 5 - 12, -7, 24, 24, 193, 64);
        } else {
            // Edge cases keep the centre 5 px from the far edge: targetX + 5 is capped at
            // viewWidth - 5, and targetY + 5 at viewHeight - 5.
            if (targetY == -game.cameraY) {
                g.fillArc(((targetX + 5) > GameScreen.viewWidth ? GameScreen.viewWidth - 5 : targetX + 5) - 12, -7, 24, 24, 238, 64);
            } else if (targetY == -game.cameraY + GameScreen.viewHeight) {
                g.fillArc(((targetX + 5) > GameScreen.viewWidth ? GameScreen.viewWidth - 5 : targetX + 5) - 12, GameScreen.viewHeight - 5 - 12, 24, 24, 58, 64);
            } else if (targetX == -game.cameraX) {
                // Edge slices open towards the screen: the top edge's 238-302 points down, the
                // bottom's 58-122 up, this left one's -32 to 32 right, and the right one's 148-212
                // left.
                g.fillArc(-7, ((targetY + 5) > GameScreen.viewHeight ? GameScreen.viewHeight - 5 : targetY + 5) - 12, 24, 24, -32, 64);
            } else if (targetX == -game.cameraX + GameScreen.viewWidth) {
                g.fillArc(GameScreen.viewWidth - 5 - 12, ((targetY + 5) > GameScreen.viewHeight ? GameScreen.viewHeight - 5 : targetY + 5) - 12, 24, 24, 148, 64);
            }
        }
    }

    /**
     * The ice-patch arrays pack a position as (x << 16) | y. Index 1 holds the animation frame and
     * index 2 the direction. Direction 1 plays forward and holds on the last frame; any other
     * value plays backward and holds on frame 0. These arrays are advanced each time they are
     * drawn.
     */
    public final void drawIcePatches(Graphics g) {
        int posX;
        int posY;
        int animFrame;
        // Drawn only while the item is active (status[0] == 1) and its type is 3. Each side has
        // its own packed patch array.
        if (game.homeItemStatus[0] == 1 && game.homeItemStatus[1] == 3) {
            int[] homePatch = game.homeIcePatch;
            // Example: homePatch[0] = (100 << 16) | 50 places the patch at world (100, 50). y must
            // fit in 16 bits, and the signed shift keeps the sign of x.
            posX = (homePatch[0] >> 16) + game.cameraX;
            posY = (homePatch[0] & 0xffff) + game.cameraY;
            animFrame = homePatch[1];
            drawAnimationFrame(g, 3, 0, animFrame, posX, posY, false);
            // Example with five frames in animationFrames[3][0]: direction 1 runs 0, 1, 2, 3, 4,
            // 4, and so on; any other direction runs back down to 0 and stays there.
            if (homePatch[2] == 1) {
                homePatch[1] = (animFrame == game.animationFrames[3][0].length - 1) ? animFrame : animFrame + 1;
            } else {
                homePatch[1] = (animFrame == 0) ? animFrame : animFrame - 1;
            }
        }

        if (game.awayItemStatus[0] == 1 && game.awayItemStatus[1] == 3) {
            int[] awayPatch = game.awayIcePatch;
            posX = (awayPatch[0] >> 16) + game.cameraX;
            posY = (awayPatch[0] & 0xffff) + game.cameraY;
            animFrame = awayPatch[1];
            drawAnimationFrame(g, 3, 0, animFrame, posX, posY, false);
            if (awayPatch[2] == 1) {
                awayPatch[1] = (animFrame == game.animationFrames[3][0].length - 1) ? animFrame : animFrame + 1;
            } else {
                awayPatch[1] = (animFrame == 0) ? animFrame : animFrame - 1;
            }
        }
    }

    /**
     * Animations 4-7, 12-15 and 20 are never mirrored. Every other animation depends on
     * GameScreen.isDirLeft(direction).
     */
    public final boolean isMirrored(int animation, byte direction) {
        if (animation != 4 && animation != 5 && animation != 6 && animation != 7 && animation != 12 && animation != 13
                && animation != 14 && animation != 15 && animation != 20) {
            return GameScreen.isDirLeft(direction);
        }
        return false;
    }

    /**
     * drawOrderIds codes work as follows: a negative value is an empty slot, 20 and up is side 0
     * with index code - 20, 10-19 is side 1 with index code - 10, and 0-9 is drawn as the ball.
     * Markers are drawn in a first pass so that every player is drawn over them.
     */
    public final void drawPlayers(Graphics g) {
        // controlledPlayerOnScreen ends up true only if side 1's controlledPlayer appears among the
        // pieces. If it does not, the off-screen pointer is drawn at the end.
        controlledPlayerOnScreen = false;
        // -1 matches no player index, so the pass-target marker is drawn only when the controlled
        // home player holds the ball; homePassTarget is then marked.
        byte highlighted = -1;
        if (game.hasBall((byte) 1, GameScreen.controlledPlayer)) {
            highlighted = game.homePassTarget;
        }

        // Ice patches come first, so markers and players are drawn over them.
        drawIcePatches(g);
        // Sorting happens once, so both passes below walk the same order.
        game.sortDrawOrder();

        // markers under the players
        for (byte slot = 0; slot < game.drawOrderIds.length; slot++) {
            if (game.drawOrderIds[slot] >= 0) {
                int side = 2;
                if (game.drawOrderIds[slot] >= 20) {
                    side = 0;
                } else if (game.drawOrderIds[slot] >= 10) {
                    side = 1;
                }

                if (side == 1 || side == 0) {
                    byte index = game.drawOrderIds[slot];
                    if (side == 1) {
                        index -= 10;
                    }
                    if (side == 0) {
                        index -= 20;
                    }

                    byte slotState = game.getPlayerState((byte) side, index);
                    if (side == 1 && index == GameScreen.controlledPlayer) {
                        controlledPlayerOnScreen = true;
                        if (slotState != 7 && slotState != 8) {
                            // Markers are centred 5 px above the player's position. States 7 and 8
                            // hide the controlled player's marker.
                            g.drawImage(game.imageGroups[0][0], game.getPlayerX((byte) side, index) + game.cameraX,
                                    game.getPlayerY((byte) side, index) - 5 + game.cameraY, 3);
                        }
                    }

                    // When the controlled player is index 1, marker imageGroups[0][2] is drawn on
                    // top of the usual one.
                    if (side == 1 && index == 1 && index == GameScreen.controlledPlayer && slotState != 7 && slotState != 8) {
                        g.drawImage(game.imageGroups[0][2], game.getPlayerX((byte) side, index) + game.cameraX,
                                game.getPlayerY((byte) side, index) - 5 + game.cameraY, 3);
                    }

                    if (side == 1 && index == highlighted) {
                        g.drawImage(game.imageGroups[0][1], game.getPlayerX((byte) side, index) + game.cameraX,
                                game.getPlayerY((byte) side, index) - 5 + game.cameraY, 3);
                    }
                }
            }
        }

        // players and ball
        for (byte slot = 0; slot < game.drawOrderIds.length; slot++) {
            if (game.drawOrderIds[slot] >= 0) {
                int side = 2;
                if (game.drawOrderIds[slot] >= 20) {
                    side = 0;
                } else if (game.drawOrderIds[slot] >= 10) {
                    side = 1;
                }

                if (side != 1 && side != 0) {
                    if (side == 2) {
                        int ballY = game.getBallY();
                        g.setColor(0);
                        // A black ellipse marks the ball's ground position. The ball image above
                        // it is raised by getBallHeight().
                        g.fillArc(game.getBallX() - (game.getBallSize() >> 1) + game.cameraX,
                                ballY - (game.getBallDrawHeight() >> 1) + game.cameraY,
                                game.getBallSize(), game.getBallDrawHeight(), 0, 360);

                        // The ball image is anchored top-left (20) at the shadow's left edge and
                        // lifted by the ball height.
                        g.drawImage(game.imageGroups[2][GameScreen.ballFrame], game.getBallX() - (game.getBallSize() >> 1) + game.cameraX,
                                ballY - (game.getBallDrawHeight() >> 1) - game.getBallHeight() + game.cameraY, 20);

                        // The frame advances only while the ball moves; with four frames it runs
                        // 0, 1, 2, 3, 0.
                        if (game.isMoving()) {
                            GameScreen.ballFrame = GameScreen.ballFrame == game.imageGroups[2].length - 1 ? (byte) 0 : (byte) (GameScreen.ballFrame + 1);
                        }

                        // While goalScored, the two goals are drawn again, clipped to a 15x15
                        // area at the ball image's position.
                        if (GameScreen.goalScored) {
                            g.setClip(game.getBallX() - (game.getBallSize() >> 1) + game.cameraX,
                                    ballY - (game.getBallDrawHeight() >> 1) - game.getBallHeight() + game.cameraY, 15, 15);
                            drawImageMirrored(g, game.imageGroups[1], 0, game.cameraX - 2 - game.goalShake,
                                    206 + game.cameraY, 36, false);
                            drawImageMirrored(g, game.imageGroups[1], 0, 442 + game.cameraX + game.goalShake,
                                    104 + game.cameraY, 20, true);
                            g.setClip(0, 0, screenWidth, screenHeight);
                        }
                    }
                } else {
                    byte index = game.drawOrderIds[slot];
                    if (side == 1) {
                        index -= 10;
                    }
                    if (side == 0) {
                        index -= 20;
                    }

                    int animation = game.getPlayerAnim((byte) side, index);
                    byte frameIndex = game.getPlayerAnimFrame((byte) side, index);
                    int spriteGroup = GameScreen.getSpriteGroup((byte) side, index);
                    byte slotState = game.getPlayerState((byte) side, index);
                    boolean mirror = isMirrored(animation, game.getPlayerDirection((byte) side, index));
                    int x = game.getPlayerX((byte) side, index) + game.cameraX;
                    // Players are drawn 15 px below their stored y.
                    int y = game.getPlayerY((byte) side, index) + game.cameraY + 15;
                    // Side 0, index 4 is drawn 15 px lower while opponentTeam is 3.
                    if (side == 0 && index == 4 && game.opponentTeam == 3) {
                        y += 15;
                    }

                    // States 7 and 8 draw the imageGroups[3] image at the player's feet. The clip
                    // cuts off the body below y - 18, and the body is pushed down by frameIndex * 8
                    // px (state 7) or (4 - frameIndex) * 8 px (state 8). For example, frameIndex 1
                    // gives 8 and 24 px.
                    if (slotState == 7) {
                        g.drawImage(game.imageGroups[3][frameIndex], x, y - 10, 33);
                        g.setClip(0, 0, screenWidth, y - 18);

                        try {
                            // Exceptions from drawAnimationFrame are caught per player, so the
                            // other players and the ball are still drawn.
                            drawAnimationFrame(g, spriteGroup, animation, frameIndex, x, y + (frameIndex << 3), mirror);
                        } catch (Exception e) {
                        }
                    } else if (slotState == 8) {
                        g.drawImage(game.imageGroups[3][frameIndex], x, y - 10, 33);
                        g.setClip(0, 0, screenWidth, y - 18);

                        try {
                            drawAnimationFrame(g, spriteGroup, animation, frameIndex, x, y + ((4 - frameIndex) << 3), mirror);
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            drawAnimationFrame(g, spriteGroup, animation, frameIndex, x, y, mirror);
                        } catch (Exception e) {
                        }
                    }

                    // The clip set for states 7 and 8 is lifted after each player.
                    g.setClip(leftMargin, topY, screenWidth, screenHeight);
                }
            }
        }

        // Drawn last, so the pointer sits above every player.
        if (!controlledPlayerOnScreen) {
            drawControlledPlayerPointer(g);
        }
    }

    /**
     * Side 0 selects image 6, and the taunt comes from game.tauntIndex.
     */
    public final void drawEventMessage(Graphics g) {
        drawBanner(g, (byte) 0, opponentTaunts[game.tauntIndex]);
    }

    /**
     * Side -1 selects image 11, the only banner with the 5-second timeout.
     */
    public final void drawBonusCheer(Graphics g) {
        drawBanner(g, (byte) -1, "\u52a0\u6cb9\uff01\u52a0\u6cb9\uff01");
    }

    /**
     * Side 1 selects image 5.
     */
    public final void drawItemCheer(Graphics g) {
        drawBanner(g, (byte) 1, "\u52a0\u6cb9\uff01\u52a0\u6cb9\uff01");
    }

    /**
     * The side follows homeScoredLast, which picks the goal banner picture.
     */
    public final void drawGoalMessage(Graphics g) {
        byte side = GameScreen.homeScoredLast ? (byte) 1 : (byte) 0;
        drawBanner(g, side, "\u8fdb\u7403\u4e86\uff01\uff01");
    }

    /**
     * The width of game.images[index], used to cap the banner slide.
     */
    public final int getImageWidth(int index) {
        return game.images[index].getWidth();
    }

    /**
     * Draws the sliding banner picture plus a line of scrolling text, and ends the banner once the
     * text has scrolled far enough. `side` picks the picture: 1 uses image 5, 0 uses image 6, and
     * any other value uses image 11. The slide is read from bannerTick before the tick is
     * counted, so the first call draws the picture at x = 0.
     */
    public final void drawBanner(Graphics g, byte side, String text) {
        int anchor = 0;
        int slide = 0;
        // The picture moves 7 px per tick and stops at its own width. Anchor 40 (BOTTOM | RIGHT)
        // puts its right edge at x = slide, so it slides in from the left. A 120-px image is fully
        // in after 18 ticks (126 capped to 120).
        int fullSlide = GameScreen.bannerTick * 7;
        // bannerTick does not advance on the pause screen (-2), so a banner that is showing holds
        // still while the game is paused.
        if (game.gameState != -2) {
            GameScreen.bannerTick++;
        }
        // The clip is reset to the whole canvas so the picture is not cut by a clip left from
        // earlier drawing.
        g.setClip(0, 0, getWidth(), getHeight());
        byte imageId;
        short imageX;
        short imageY;
        if (side == 1) {
            slide = fullSlide;
            if (fullSlide > getImageWidth(5)) {
                slide = getImageWidth(5);
            }

            imageId = 5;
            imageX = (short) slide;
            imageY = (short) screenHeight;
            anchor = 40;
            drawImageById(g, imageId, imageX, imageY, anchor);
        } else if (side == 0) {
            slide = fullSlide;
            if (fullSlide > getImageWidth(6)) {
                slide = getImageWidth(6);
            }

            imageId = 6;
            imageX = (short) slide;
            imageY = (short) screenHeight;
            anchor = 40;
            drawImageById(g, imageId, imageX, imageY, anchor);
        } else {
            slide = fullSlide;
            if (fullSlide > getImageWidth(11)) {
                slide = getImageWidth(11);
            }

            imageId = 11;
            imageX = (short) slide;
            imageY = (short) screenHeight;
            anchor = 40;
            drawImageById(g, imageId, imageX, imageY, anchor);
            // This banner also times out: bonusBannerShown is cleared once 5000 ms have passed since
            // bannerStartTime.
            if (System.currentTimeMillis() - game.bannerStartTime > 5000L) {
                game.bonusBannerShown = false;
            }
        }

        // the scrolling text has left the banner area
        if (this.scrollStartX + 55 - 3 * GameScreen.bannerTick <= this.scrollStartX - text.length() * game.charWidth) {
            // The end test reduces to 3 * bannerTick >= 55 + length * charWidth; with 6 characters
            // at charWidth 10 that is tick 39. It clears the goal banner and both item banners,
            // but not bonusBannerShown, which only the 5-second timeout clears.
            game.awayItemBannerShown = false;
            game.homeItemBannerShown = false;
            game.goalBannerShown = false;
            GameScreen.bannerTick = 0;
        }

        g.setColor(16711680);
        // The text is visible only inside a 64-px window from x 60 to 124, over the full screen
        // height.
        g.setClip(60, 0, 64, screenHeight);
        // % binds with *, so the scroll offset is (3 * bannerTick) % (55 + len * charWidth). With len
        // 6, charWidth 10 and tick 10 that gives 30 % 115 = 30, so x = scrollStartX + 25. The tick
        // reset above runs first, so the last call draws the text back at its start offset.
        this.drawFontText(g, game.fontImages[1], text, this.scrollStartX + 55 - 3 * GameScreen.bannerTick % (55 + text.length() * game.charWidth), this.scrollY + 1, -1, 20);
    }

    /**
     * Type 0 is the selected-row cursor and type 1 the plain row mark in the menus. Type 2 draws
     * windowTiles[5], and any other type draws nothing.
     */
    public final void drawSprite(Graphics g, byte type, int x, int y, int anchor) {
        switch (type) {
            case 0:
                g.drawImage(game.images[1], x, y, anchor);
                break;
            case 1:
                g.drawImage(game.images[2], x, y, anchor);
                break;
            case 2:
                g.drawImage(game.windowTiles[5], x, y, anchor);
                break;
            default:
                break;
        }
    }

    /**
     * The 160-px box holds three rows 34 px apart at top + 68, top + 102 and top + 136, for goals,
     * shots and possession. Images 3 and 4 sit in its top corners.
     */
    public final void drawResultPanel(Graphics g, String title) {
        int width = screenWidth - 10;
        if (game.languageIndex == 3) {
            width += 8;
        }

        int top = centerY - 80;
        this.drawFramedBox(g, centerX - width / 2, centerY - 80, width, 160);
        this.drawImageByIndex(g, 3, leftMargin + 10, top + 10, 20);
        this.drawImageByIndex(g, 4, GameScreen.viewWidth - 10, top + 10, 24);
        int shift = 0;
        if (game.languageIndex == 3) {
            shift = 7;
        }

        this.drawText(g, title, centerX, top + 5 + 34, 17, -1, 15759618);
        this.drawText(g, "\u8fdb\u7403\u6570", centerX, top + 68, 17, -1, 15759618);
        // Values are placed at viewWidth / 4 and at viewWidth - viewWidth / 4. Language 3 moves
        // each 7 px further out and makes the box 8 px wider.
        this.drawText(g, String.valueOf(GameScreen.homeGoals), (GameScreen.viewWidth >> 2) - shift, top + 68, 17, -1, 16777215);
        this.drawText(g, String.valueOf(GameScreen.awayGoals), GameScreen.viewWidth - (GameScreen.viewWidth >> 2) + shift, top + 68, 17, -1, 16777215);
        this.drawText(g, "\u5c04\u95e8\u6570", centerX, top + 102, 17, -1, 15759618);
        this.drawText(g, String.valueOf(GameScreen.homeShots), (GameScreen.viewWidth >> 2) - shift, top + 102, 17, -1, 16777215);
        this.drawText(g, String.valueOf(GameScreen.awayShots), GameScreen.viewWidth - (GameScreen.viewWidth >> 2) + shift, top + 102, 17, -1, 16777215);
        this.drawText(g, "\u63a7\u7403\u7387", centerX, top + 136, 17, -1, 15759618);
        long possession = 100L;
        long total = GameScreen.homePossessionTime + GameScreen.awayPossessionTime;
        if (total > 0L) {
            // Possession is an integer percentage and the away side gets the rest, so the two
            // always add to 100: times of 300 and 100 give 75 and 25, and 1 and 2 give 33 and 67.
            // With no possession time recorded, home shows 100 and away 0.
            possession = GameScreen.homePossessionTime * 100L / total;
        }

        this.drawText(g, (new StringBuffer()).append(possession).toString(), (GameScreen.viewWidth >> 2) - shift, top + 136, 17, -1, 16777215);
        this.drawText(g, (new StringBuffer()).append(100L - possession).toString(), GameScreen.viewWidth - (GameScreen.viewWidth >> 2) + shift, top + 136, 17, -1, 16777215);
        // Unlike the pause screen's own strip, this panel draws its bottom strip with only a
        // confirm label.
        g.setColor(1973790);
        g.fillRect(0, screenHeight - 15, screenWidth, 15);
        this.drawBottomButtons(g, "\u786e\u5b9a", null);
    }

    /**
     * A negative item draws nothing. Any item of 0 or more draws imageGroups[4][item], including
     * values above 3.
     */
    public final void drawItemIcon(Graphics g, int item, int x, int y, int anchor) {
        int slot = -1;
        switch (item + 1) {
            case 1:
                slot = 0;
                break;
            case 2:
                slot = 1;
                break;
            case 3:
                slot = 2;
                break;
            case 4:
                slot = 3;
                break;
            default:
                break;
        }

        if (item + 1 > 4) {
            slot = 0;
        }

        if (slot != -1) {
            g.drawImage(game.imageGroups[4][item], x, y, anchor);
        }
    }

    /**
     * Draws the same way as drawImageByIndex: game.images[index] at the given anchor.
     */
    public final void drawImageById(Graphics g, int index, int x, int y, int anchor) {
        g.drawImage(game.images[index], x, y, anchor);
    }

    public final void drawImageByIndex(Graphics g, int index, int x, int y, int anchor) {
        g.drawImage(game.images[index], x, y, anchor);
    }

    public final void keyPressed(int keyCode) {
        // Only the latest press is kept; a second press before the game reads pressedKey replaces
        // the first.
        game.pressedKey = keyCode;
    }

    public final void keyReleased(int keyCode) {
        // Only the match reads released keys; a release anywhere else would be left over for it.
        // The key let go is the one still in heldKey unless its press was handled already:
        // the emulator reports '*' and '#' released under the keys they share ('8', '3').
        if (game.gameState == 15) {
            game.releasedKey = game.heldKey != 0 ? game.heldKey : keyCode;
        }
        // Letting go of a direction key ends the move.
        game.heldKey = 0;
    }
}

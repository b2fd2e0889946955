import javax.microedition.lcdui.Font;

/* ====== Constants ====== */

/*
 * Layout and script constants of the 128x149 screen.
 *
 * The font metrics are taken at run time (loadResources sets FONT on
 * the screen graphics), so everything derived from them is a static
 * final field rather than a compile-time constant.
 */
public interface Constants {
    // ---------- font ----------
    Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * These values are read from the font once, when the interface is first initialised.
     */
    int FONT_HEIGHT = FONT.getHeight();
    // advance of one full-width (CJK) character
    int CHAR_WIDTH = FONT.stringWidth("\u3000");

    int fontHeight = FONT_HEIGHT;
    int LINE_HEIGHT = FONT_HEIGHT;
    int charWidth = CHAR_WIDTH;

    // ---------- soft keys (bottom line) ----------
    // top of the soft-key labels, as "商"/"菜单" at 149 - FONT_HEIGHT - 1
    int SOFTKEY_Y = 149 - FONT_HEIGHT - 1;
    // the same y under another name: drawMainMenu passes panelStyle as
    // the y of drawSoftKeys
    int panelStyle = SOFTKEY_Y;
    // left x of a two-character right label (anchor TOP|LEFT), mirror of x = 3
    int RIGHT_SOFTKEY_X = 125 - (CHAR_WIDTH << 1);

    // ---------- digit images ----------
    // 8 px digits centred on a text line
    int DIGIT_OFFSET_Y = (FONT_HEIGHT >> 1) - 4;

    // ---------- two-row item lists (shop, gold menu) ----------
    // grid of 2 x 22 px rows at y 21..65 (as the equipment screen)
    int LIST_TOP = 21;
    // scroll arrows above and below the grid (drawScrollArrows up/down y;
    // the equipment screen uses 15 and 65 for its grid at 21)
    int LIST_UP_ARROW_Y = LIST_TOP - 6;
    int LIST_DOWN_ARROW_Y = LIST_TOP + 44;
    // 3-line description under the grid
    int DESC_Y = LIST_TOP + 49;
    // paintTradeFrame's row y is 25 + 23 * row; this makes the count
    // digits land where drawGoldMenu puts them
    // (LIST_TOP + (22 - FONT_HEIGHT >> 1) + 23 * row + DIGIT_OFFSET_Y)
    int COUNT_Y_OFFSET = LIST_TOP + (22 - FONT_HEIGHT >> 1) - 25 + DIGIT_OFFSET_Y;
    // "现有:nn" at the right of the top line (gold is at the left)
    int STOCK_LABEL_X = 124 - (CHAR_WIDTH << 2);

    // ---------- text centred in boxes ----------
    // main menu: 22 px boxes at 10 + 22 * i
    int menuTop = 22 - FONT_HEIGHT >> 1;
    // selection screen: 29 px boxes at 29 * i
    int MENU_LIST_Y = 29 - FONT_HEIGHT >> 1;
    // options menu: 22 px boxes at 5 + 22 * i
    int OPTION_LIST_Y = 5 + (22 - FONT_HEIGHT >> 1);
    // skill menu mode tabs: 25 px boxes at 6 and 31, x 7..47
    int MODE_TAB_Y = 6 + (25 - FONT_HEIGHT >> 1);
    // battle command bar: 22 px boxes at y = 84
    int COMMAND_TEXT_Y = 84 + (22 - FONT_HEIGHT >> 1);
    // "HP" / "MP" labels of the battle HUD
    int LABEL_WIDTH = FONT.stringWidth("HP");

    // ---------- skill menu card (right column x 45..126) ----------
    int CARD_Y = 6;
    // ends where the slot list (y 50 + 22 * i) begins
    int CARD_HEIGHT = 44;

    // ---------- save slots: 3 boxes at 5 + 46 * i, 44 high ----------
    // centred on x = 64 and clear of the soft-key labels
    int SLOT_WIDTH = 72;
    /**
     * 64 - 36 = 28, so the box spans x 28..100.
     */
    int SLOT_X = 64 - (SLOT_WIDTH >> 1);
    // the selected box is 2 px larger on every side (y 3, height 48)
    int SELECTED_SLOT_X = SLOT_X - 2;
    int SELECTED_SLOT_WIDTH = SLOT_WIDTH + 4;

    // ---------- unit detail screen (first stat line at y = 27) ----------
    int STAT_ROW1_Y = 27 + LINE_HEIGHT;
    int STAT_ROW2_Y = 27 + 2 * LINE_HEIGHT;
    int STAT_ROW3_Y = 27 + 3 * LINE_HEIGHT;
    // values of the stat pair (labels at STAT_ROW3_Y and one line lower)
    int PAIR_VALUE_Y = STAT_ROW3_Y + DIGIT_OFFSET_Y;
    // two more rows in the right column (label centred at 76, value
    // right-aligned at 107, as the pair's second column)
    int STAT_LABEL_X = 76;
    int STAT_LABEL_Y = STAT_ROW3_Y + LINE_HEIGHT;
    int STAT_VALUE_X = 107;
    int STAT_VALUE_Y = STAT_LABEL_Y + DIGIT_OFFSET_Y;

    // ---------- battle message panels (x 0, width 128) ----------
    // centred on y = 74 like the mode-16 panel {0, 49, 128, 50}
    // mode 13, reward: two lines from y + 5
    int REWARD_PANEL_HEIGHT = (LINE_HEIGHT << 1) + 10;
    /**
     * With 12 px lines the height is 34, so y = 74 - 17 = 57.
     */
    int REWARD_PANEL_Y = 74 - (REWARD_PANEL_HEIGHT >> 1);
    // mode 14, experience: two lines from y + 5
    int EXP_PANEL_HEIGHT = (LINE_HEIGHT << 1) + 10;
    int EXP_PANEL_Y = 74 - (EXP_PANEL_HEIGHT >> 1);
    // mode 15, level up: two lines from y + 5
    int LEVEL_UP_PANEL_HEIGHT = (LINE_HEIGHT << 1) + 10;
    int LEVEL_UP_PANEL_Y = 74 - (LEVEL_UP_PANEL_HEIGHT >> 1);
    // mode 18, skill learned: its painter draws the box at y - 30
    int SKILL_LEARNED_PANEL_HEIGHT = (LINE_HEIGHT << 1) + 10;
    /**
     * The + 30 cancels the painter's - 30, so the box itself stays centred on y 74.
     */
    int SKILL_LEARNED_PANEL_Y = 74 - (SKILL_LEARNED_PANEL_HEIGHT >> 1) + 30;
    // mode 17, skill evolved: two lines from y + 45
    int SKILL_EVOLVED_PANEL_HEIGHT = (LINE_HEIGHT << 1) + 50;
    /**
     * With 12 px lines the height is 74, so y = 74 - 37 = 37.
     */
    int SKILL_EVOLVED_PANEL_Y = 74 - (SKILL_EVOLVED_PANEL_HEIGHT >> 1);

    // ---------- battle ----------
    // a two-character label is put this far (x2) left of a damage number
    int EFFECT_ICON_WIDTH = CHAR_WIDTH;
    // home of the 3 enemy slots (left side; the hero stands at 106, 64;
    // the field is y 0..84)
    short[] ENEMY_SLOT_X = { 22, 40, 40 };
    /**
     * Parallel to ENEMY_SLOT_X. The index is the slot.
     */
    short[] ENEMY_SLOT_Y = { 64, 44, 80 };

    // ---------- scripts ----------
    // number of arguments of each opcode of runCommand (index = opcode);
    // 48 has no handler
    byte[] ARG_COUNTS = {
	7, 0, 0, 5, 4, 3, 2, 4, 3, 1,	//  0..9
	3, 2, 3, 4, 1, 0, 6, 3, 1, 2,	// 10..19
	3, 3, 0, 0, 2, 2, 4, 4, 1, 3,	// 20..29
	4, 5, 2, 5, 3, 3, 1, 3, 3, 3,	// 30..39
	1, 6, 7, 6, 7, 6, 0, 1, 0, 3,	// 40..49
	3, 3, 3, 2, 1, 1, 0, 3, 1, 2,	// 50..59
	3				// 60
    };
}

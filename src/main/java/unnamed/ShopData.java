/*
 * A shop screen with three modes, stored in mode: a scrolling item list, a detail page for one
 * item, and a buy-confirmation dialog drawn over that page. open() builds the items once and
 * resets the cursor and mode. update() then handles one frame of key input for the current mode,
 * and paint() draws that mode. All state is static and shared. extraNames, descriptions, prices
 * and items are parallel arrays indexed by selected, so open() must run before update() or paint()
 * touches items.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShopData implements Screen {
    private static final String[] descriptions;
    private static final String[] extraNames;
    /**
     * Index into the parallel arrays. It is kept in 0..items.length-1 by wrapping modulo the item
     * count after every step.
     */
    private static byte selected;
    /**
     * Index of the item shown in the list's first row; the list draws visibleRows items starting
     * here.
     */
    private static int scrollTop;
    /**
     * Set from extraNames.length, so every item fits on screen at once. With 8 items and 8 rows,
     * the scroll checks below always leave scrollTop at 0.
     */
    private static final int visibleRows;
    private static ShopItem[] items;
    // 0 = item list, 1 = item details, 2 = purchase confirmation
    private static byte mode;
    /**
     * Description of the selected item wrapped to 205 pixels. It is rebuilt whenever the selection
     * changes in detail mode, so it always matches selected.
     */
    private static String[] detailLines;
    /**
     * Must stay in step with the price text written into each description, since the two are kept
     * separately.
     */
    private static final int[] prices;
    /**
     * Computed once when the dialog opens from the money and price at that moment, and not
     * rechecked while the dialog is up.
     */
    private static boolean canAfford;

    public static void open() {
        // Items are built only on the first open and kept for later opens; reset() is still run on
        // every open.
        if (items == null) {
            // The switch only fills indices 0..7. If extraNames grows, the extra slots stay null
            // and the reset loop below throws, so each new name needs a matching case here.
            items = new ShopItem[extraNames.length];
            for (int i = 0; i < items.length; ++i) {
                switch (i) {
                    case 0: {
                        items[i] = new GunItem((byte) 2);
                        break;
                    }
                    case 1: {
                        items[i] = new GunItem((byte) 5);
                        break;
                    }
                    case 2: {
                        items[i] = new GunItem((byte) 8);
                        break;
                    }
                    case 3: {
                        items[i] = new GunItem((byte) 11);
                        break;
                    }
                    case 4: {
                        items[i] = new GunItem((byte) 14);
                        break;
                    }
                    case 5: {
                        items[i] = new GunItem((byte) 15);
                        break;
                    }
                    case 6: {
                        items[i] = new DoubleAmmoItem();
                        break;
                    }
                    case 7: {
                        items[i] = new StaminaItem();
                        break;
                    }
                }
            }
        }
        // Every open starts on the first item in list mode, whatever state the last visit left.
        selected = 0;
        scrollTop = 0;
        for (int i = 0; i < items.length; ++i) {
            items[i].reset();
        }
        mode = 0;
    }

    public static boolean update(final Input input) {
        switch (mode) {
            case 0: {
                if (Keys.isPressed(Keys.up)) {
                    // Wraps upward: 0 becomes -1, then 7 after adding 8, and 7 % 8 keeps it 7. The
                    // addition keeps the remainder non-negative.
                    selected--;
                    selected += items.length;
                    selected %= items.length;
                    // Scrolls just far enough that the new selection lies within the visible rows.
                    if (selected < scrollTop) {
                        scrollTop = selected;
                    } else if (selected > scrollTop + ShopData.visibleRows - 1) {
                        scrollTop = selected - ShopData.visibleRows + 1;
                    }
                } else if (Keys.isPressed(Keys.down)) {
                    selected++;
                    selected %= items.length;
                    if (selected < scrollTop) {
                        scrollTop = selected;
                    } else if (selected > scrollTop + ShopData.visibleRows - 1) {
                        scrollTop = selected - ShopData.visibleRows + 1;
                    }
                }
                if (Keys.isPressed(131072)) {
                    break;
                }
                // The only path that returns false; every other path ends by returning true.
                if (Keys.isPressed(262144)) {
                    return false;
                }
                if (Keys.isPressed(Keys.confirm)) {
                    mode = 1;
                    // The painter's scroll state is reset before the new text is wrapped, so the
                    // detail page opens at its top.
                    Painter.reset();
                    detailLines = Painter.wrapText(ShopData.descriptions[selected], 205, Icons.fonts[1]);
                    break;
                }
                break;
            }
            case 1: {
                if (Keys.isPressed(Keys.left)) {
                    selected--;
                    // Selection moves on the detail page too, and the description is rewrapped for
                    // the newly shown item.
                    Icons.cue((byte) 2);
                    selected += items.length;
                    selected %= items.length;
                    detailLines = Painter.wrapText(ShopData.descriptions[selected], 205, Icons.fonts[1]);
                    Painter.reset();
                }
                if (Keys.isPressed(Keys.right)) {
                    selected++;
                    Icons.cue((byte) 3);
                    // Adding the count before the modulo is harmless on this path: 7+1 gives 8,
                    // plus 8 gives 16, and 16 % 8 gives 0.
                    selected += items.length;
                    selected %= items.length;
                    detailLines = Painter.wrapText(ShopData.descriptions[selected], 205, Icons.fonts[1]);
                    Painter.reset();
                }
                // The held values of the down and up keys are passed on to scroll the wrapped
                // description.
                Painter.scrollDetails(Keys.value(Keys.down), Keys.value(Keys.up));
                if (Keys.isPressed(131072)) {
                    break;
                }
                if (Keys.isPressed(262144)) {
                    // Places the selected item on the bottom row when returning to the list,
                    // clamped at 0. With 8 rows and 8 items, selected 5 gives 5-8+1 = -2, which
                    // becomes 0.
                    scrollTop = selected - ShopData.visibleRows + 1;
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }
                    mode = 0;
                    break;
                }
                // Items already bought or still locked ignore confirm, so nothing can be charged
                // twice or bought before it is unlocked.
                if (Keys.isPressed(Keys.confirm) && !ShopData.items[selected].purchased && !ShopData.items[selected].isLocked()) {
                    // Example: with money 2500 and a price of 3000 this is false, and the dialog
                    // offers only the dismissal.
                    ShopData.canAfford = (Game.money >= ShopData.prices[selected]);
                    mode = 2;
                    break;
                }
                break;
            }
            case 2: {
                if (ShopData.canAfford) {
                    if (Keys.isPressed(131072)) {
                        // Money is deducted before purchase() marks the item. The dialog then
                        // returns to the detail page rather than the list.
                        Game.money -= ShopData.prices[selected];
                        ShopData.items[selected].purchase();
                        mode = 1;
                        break;
                    }
                    if (Keys.isPressed(262144)) {
                        mode = 1;
                        break;
                    }
                    break;
                } else {
                    // When funds are short, only this key leaves the dialog.
                    if (Keys.isPressed(131072)) {
                        mode = 1;
                        break;
                    }
                    break;
                }
            }
        }
        return true;
    }

    public static void paint(final Graphics graphics, final int baseline) {
        switch (ShopData.mode) {
            case 0: {
                paintItems(graphics, 30, baseline);
                break;
            }
            case 1: {
                // The detail view is drawn 13 pixels above the baseline passed in; the dialog mode
                // reuses it as its background.
                paintDetails(graphics, 117, baseline - 13);
                break;
            }
            case 2: {
                paintDetails(graphics, 117, baseline - 13);
                int panelWidth = 117;
                // The panel is at least 117 wide, widened when the padded width of the longer
                // message exceeds that.
                final int paddedWidth = Painter.paddedWidth(Icons.fonts[1].textWidth("  Insufficient funds  "));
                if (117 < paddedWidth) {
                    panelWidth = paddedWidth;
                }
                // Shift binds looser than minus, so x is (235 - panelWidth) / 2; for width 117
                // that is 59. The panel runs from a quarter to three quarters of the screen
                // height.
                Painter.drawPanel(graphics, 235 - panelWidth >> 1, Metrics.screenHeight >> 2, panelWidth, Metrics.screenHeight >> 1, 0, 16777215);
                graphics.setColor(0);
                // Blanks the bottom strip one line tall before the option labels are drawn onto
                // it.
                Painter.fillRect(graphics, 0, Metrics.screenHeight - (Metrics.lineHeight + 2), 234, Metrics.lineHeight + 2 - 1);
                graphics.setColor(16777215);
                if (ShopData.canAfford) {
                    Painter.drawText(graphics, "OK to buy?", 117, (Metrics.screenHeight >> 2) + 6, 17, Icons.fonts[1]);
                    Painter.drawText(graphics, "Yes", 10, Metrics.screenHeight - 2, 36, Icons.fonts[1]);
                    Painter.drawText(graphics, "No", 225, Metrics.screenHeight - 2, 40, Icons.fonts[1]);
                } else {
                    Painter.drawText(graphics, "Insufficient funds", 117, (Metrics.screenHeight >> 2) + 6, 17, Icons.fonts[1]);
                    Painter.drawText(graphics, "Yes", 10, Metrics.screenHeight - 2, 36, Icons.fonts[1]);
                }
                Icons.setClip(-1, -1);
                break;
            }
        }
    }

    private static void paintItems(final Graphics graphics, final int x, final int y) {
        // Draws visibleRows rows from scrollTop. This needs scrollTop + visibleRows <=
        // items.length, which holds because both counts are 8 and scrollTop stays 0.
        for (int i = ShopData.scrollTop; i < ShopData.scrollTop + ShopData.visibleRows; ++i) {
            if (i == ShopData.selected) {
                // The selected row passes false as the last drawItem flag where other rows pass
                // true, and it gets a 6x6 marker square ending 3 pixels left of x.
                ShopData.items[ShopData.selected].drawItem(graphics, ShopData.extraNames[ShopData.selected], x, y + Metrics.lineHeight * (i - ShopData.scrollTop), 20, false);
                graphics.setColor(16711680);
                Painter.fillRect(graphics, x - 3 - 6, y + Metrics.lineHeight * (i - ShopData.scrollTop) + Metrics.cursorOffset - 3, 6, 6);
            } else {
                ShopData.items[i].drawItem(graphics, ShopData.extraNames[i], x, y + Metrics.lineHeight * (i - ShopData.scrollTop), 20, true);
            }
        }
        // Icons are drawn centred 12 pixels above the first row and 12 below the last row.
        Icons.drawIcon(graphics, (byte) 0, 117, y - 12);
        Icons.drawIcon(graphics, (byte) 1, 117, y + ShopData.visibleRows * Metrics.lineHeight + 12);
    }

    private static void paintDetails(final Graphics graphics, final int x, final int y) {
        // The header color depends on isLocked().
        final int color = (items[ShopData.selected].isLocked() ? 11184810 : 52352);
        Painter.drawHeader(graphics, ShopData.extraNames[ShopData.selected], x, y, 17, color, color, Icons.fonts[2]);
        graphics.setColor(16774539);
        ShopData.items[ShopData.selected].drawItem(graphics, ShopData.extraNames[ShopData.selected], x, y, 17, false);
        Icons.drawIcon(graphics, (byte) 2, 7, y + (Metrics.detailHeight >> 1));
        Icons.drawIcon(graphics, (byte) 3, 227, y + (Metrics.detailHeight >> 1));
        // The text panel starts below the header by the margin plus 10.
        final int panelTop = y + (Metrics.margin + 10);
        Painter.drawPanel(graphics, 10, panelTop, 215, 144, 0, 16777215);
        graphics.setColor(16774539);
        // Text is inset 5 pixels inside the 215-wide panel, and its 205 width matches the width
        // used by wrapText.
        ShopData.items[ShopData.selected].drawDetails(graphics, ShopData.detailLines, 15, panelTop + 12, 205, 120);
        if (Painter.canScrollUp) {
            Icons.drawIcon(graphics, (byte) 0, 117, panelTop);
        }
        if (Painter.canScrollDown) {
            // Scroll arrows appear only when the painter reports more text above or below.
            Icons.drawIcon(graphics, (byte) 1, 117, panelTop + 144);
        }
        // The "press confirm" hint blinks; the "purchased" label stays steady
        if (ShopData.mode != 2 && (ShopData.items[ShopData.selected].purchased || System.currentTimeMillis() / 400L % 2L == 0L)) {
            // System time divided by 400 and taken modulo 2 flips every 400 ms. The text is hidden
            // under the dialog, since mode 2 is excluded.
            Painter.drawText(graphics, ShopData.items[ShopData.selected].purchased ? "<Have purchased>" : "<Press confirm to buy>", x, Metrics.screenHeight - Metrics.margin - 10, 17, Icons.fonts[1]);
        }
    }

    static {
        // Order fixes each index: the first six names come from Game.names[5..10] for the guns
        // built in open(), followed by the two upgrades.
        extraNames = new String[]{Game.names[5], Game.names[6], Game.names[7], Game.names[8], Game.names[9], Game.names[10], "Double ammo", "Infinite stamina"};
        descriptions = new String[]{"<L>Price: $2000|AMS infinite ammo pistol.|Power-96 Range-50|Fire Rate-192", "<L>Price: $3000|Russia made infinite ammo golden submachine gun.|Power-80 Range-40|Fire Rate-128", "<L>Price: $3000|Italy made infinite ammo golden shotgun.|Power-192 Range-80|Fire Rate-640", "<L>Price: $5000|China made infinite ammo golden assault rifle.|Power-128 Range-30|Fire Rate-112", "<L>Price: $5000|South Africa made infinite ammo golden grenade launcher.|Power-256 Range-30|Fire Rate-384", "<L>Price: $10000|America made infinite ammo machine gun.|Finish the game without dying to unlock this gun.|Power-128 Range-60|Fire Rate-112", "<L>Price: $5000|Double the upper limit of ammo permanently.", "<L>Price: $2000|Unlock infinite stamina in the option menu.Running and fist shaking will not reduce the stamina when this option turns on."};
        // Derived from the name count, so the list height grows with the item count.
        visibleRows = extraNames.length;
        items = null;
        prices = new int[]{2000, 3000, 3000, 5000, 5000, 10000, 5000, 2000};
        canAfford = false;
    }
}

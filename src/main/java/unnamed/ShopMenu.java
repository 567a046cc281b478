/*
 * Runs a shop screen as a three-state machine held entirely in static fields: a scrolling list of
 * eight items, a detail page for the selected item, and a buy confirmation drawn over that page.
 * reset must run before update or render, since it builds the item array on first use and puts the
 * cursor, scroll window and state back to the list. update reads key presses once per call, moves
 * between states and takes the price from PlayerCharacter.money on a purchase, while render draws
 * whichever state is current. The names, descriptions, prices and items arrays are parallel and
 * are all indexed by selectedIndex.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShopMenu implements Screen 
{
    private static final String[] upgradeNames = new String[] { PlayerCharacter.texts[5],
                                                       PlayerCharacter.texts[6],
                                                       PlayerCharacter.texts[7], 
                                                       PlayerCharacter.texts[8],
                                                       PlayerCharacter.texts[9],
                                                       PlayerCharacter.texts[10],
                                                       "Double ammo", 
                                                       "Infinite stamina" };
    
    /**
     * Each entry is passed whole to Draw.wrapText; the price written in its text is separate from
     * the prices array, so both must be changed together.
     */
    private static final String[] itemDescriptions = new String[] { "<L>Price: $2000|AMS infinite ammo pistol.|Power-96 Range-50|Fire Rate-192", 
                                              "<L>Price: $3000|Russia made infinite ammo golden submachine gun.|Power-80 Range-40|Fire Rate-128", 
                                              "<L>Price: $3000|Italy made infinite ammo golden shotgun.|Power-192 Range-80|Fire Rate-640", 
                                              "<L>Price: $5000|China made infinite ammo golden assault rifle.|Power-128 Range-30|Fire Rate-112", 
                                              "<L>Price: $5000|South Africa made infinite ammo golden grenade launcher.|Power-256 Range-30|Fire Rate-384", 
                                              "<L>Price: $10000|America made infinite ammo machine gun.|Finish the game without dying to unlock this gun.|Power-128 Range-60|Fire Rate-112", 
                                              "<L>Price: $5000|Double the upper limit of ammo permanently.", 
                                              "<L>Price: $2000|Unlock infinite stamina in the option menu.Running and fist shaking will not reduce the stamina when this option turns on." };
    
    /**
     * Compared against PlayerCharacter.money and deducted on purchase; entry i must belong to item
     * i.
     */
    private static final int[] prices = new int[] { 2000, 3000, 3000, 5000, 5000, 10000, 5000, 2000 };
    
    /**
     * Index into all four parallel arrays, kept in 0..7 by the wrap arithmetic in update; a byte
     * holds every valid index.
     */
    private static byte selectedIndex;
    /**
     * First list row shown; update keeps selectedIndex within scrollOffset..scrollOffset +
     * visibleCount - 1 while in the list.
     */
    private static int scrollOffset;
    /**
     * Eight names halved gives four visible list rows.
     */
    private static final int visibleCount = ShopMenu.upgradeNames.length / 2;
    
    /**
     * Built once by reset and kept across later resets.
     */
    private static Item[] items = null;
    /**
     * 0 is the list, 1 the detail page, 2 the buy dialog.
     */
    private static byte state;
    
    /**
     * Wrapped lines of the current description, rebuilt when the detail page opens and whenever
     * LEFT or RIGHT changes the selection there.
     */
    private static String[] descriptionLines;
    
    /**
     * Money is compared with the price once, when the dialog opens; the dialog does not check it
     * again.
     */
    private static boolean canAfford = false;
    
    /**
     * Must be called before the first update or render, because both index items without a null
     * check.
     */
    public static void reset() 
    {
        if (ShopMenu.items == null) 
        {
            ShopMenu.items = new Item[ShopMenu.upgradeNames.length];
            
            for (int i = 0; i < items.length; ++i) 
            {
                // Slots 0 to 5 are guns with distinct byte codes; slots 6 and 7 are the two
                // non-gun upgrades. If upgradeNames grows without a matching case here, that slot
                // stays null and the refresh loop below throws.
                switch (i) 
                {
                    case 0:
                        ShopMenu.items[i] = new Gun((byte) 2);
                        break;
                    
                    case 1:
                        ShopMenu.items[i] = new Gun((byte) 5);
                        break;
                    
                    case 2:
                        ShopMenu.items[i] = new Gun((byte) 8);
                        break;
                    
                    case 3:
                        ShopMenu.items[i] = new Gun((byte) 11);
                        break;
                    
                    case 4:
                        ShopMenu.items[i] = new Gun((byte) 14);
                        break;
                    
                    case 5:
                        ShopMenu.items[i] = new Gun((byte) 15);
                        break;
                        
                    case 6:
                        ShopMenu.items[i] = new Upgrade();
                        break;
                    
                    case 7:
                        ShopMenu.items[i] = new StaminaUpgrade();
                        break;
                }
            }
        }
        
        ShopMenu.selectedIndex = 0;
        ShopMenu.scrollOffset = 0;
        
        for (int i = 0; i < items.length; ++i) 
        {
            // Runs on every reset, including those that reuse the existing items.
            ShopMenu.items[i].refresh();
        }
        
        ShopMenu.state = 0;
    }
    
    /**
     * Returns false only when key code 262144 is pressed in the list, telling the caller to leave
     * the shop; every other path returns true.
     */
    public static boolean update(final GameInput input) 
    {
        switch (ShopMenu.state) 
        {
            case 0:
                if (Keys.isPressed(Keys.UP)) 
                {
                    --ShopMenu.selectedIndex;
                    // Adding the length before the modulo keeps the result non-negative: from 0,
                    // -1 + 8 = 7 and 7 % 8 = 7.
                    ShopMenu.selectedIndex += ShopMenu.items.length;
                    ShopMenu.selectedIndex %= ShopMenu.items.length;
                    
                    // Scrolls the window just far enough to keep the cursor visible. Wrapping from
                    // 0 to 7 with scrollOffset 0 gives 7 > 3, so scrollOffset becomes 7 - 4 + 1 =
                    // 4 and rows 4 to 7 show.
                    if (ShopMenu.selectedIndex < ShopMenu.scrollOffset) 
                    {
                        ShopMenu.scrollOffset = ShopMenu.selectedIndex;
                    }
                    else if (ShopMenu.selectedIndex > ShopMenu.scrollOffset + ShopMenu.visibleCount - 1) 
                    {
                        ShopMenu.scrollOffset = ShopMenu.selectedIndex - ShopMenu.visibleCount + 1;
                    }
                }
                else if (Keys.isPressed(Keys.DOWN)) 
                {
                    ++ShopMenu.selectedIndex;
                    // Going down from 7 wraps to 0, which is below scrollOffset, so the window
                    // jumps back to the top.
                    ShopMenu.selectedIndex %= ShopMenu.items.length;
                    
                    if (ShopMenu.selectedIndex < ShopMenu.scrollOffset) 
                    {
                        ShopMenu.scrollOffset = ShopMenu.selectedIndex;
                    }
                    else if (ShopMenu.selectedIndex > ShopMenu.scrollOffset + ShopMenu.visibleCount - 1) 
                    {
                        ShopMenu.scrollOffset = ShopMenu.selectedIndex - ShopMenu.visibleCount + 1;
                    }
                }
                
                if (Keys.isPressed(131072)) 
                {
                    // Left soft key does nothing in the list
                }
                else if (Keys.isPressed(262144)) 
                {
                    return false;
                }
                else if (Keys.isPressed(Keys.CONFIRM)) 
                {
                    ShopMenu.state = 1;
                    Draw.resetScroll();
                    // Width 226 matches the text width passed to drawDescription in renderDetail.
                    ShopMenu.descriptionLines = Draw.wrapText(ShopMenu.itemDescriptions[ShopMenu.selectedIndex], 226, Hud.fonts[1]);
                }
                
                break;
            
            case 1:
                // LEFT and RIGHT are separate ifs, so pressing both in one call steps back and
                // then forward, ending on the same item with its description rewrapped.
                if (Keys.isPressed(Keys.LEFT)) 
                {
                    --ShopMenu.selectedIndex;
                    Hud.pressArrow((byte) 2);
                    ShopMenu.selectedIndex += ShopMenu.items.length;
                    ShopMenu.selectedIndex %= ShopMenu.items.length;
                    ShopMenu.descriptionLines = Draw.wrapText(ShopMenu.itemDescriptions[ShopMenu.selectedIndex], 226, Hud.fonts[1]);
                    Draw.resetScroll();
                }
                
                if (Keys.isPressed(Keys.RIGHT)) 
                {
                    ++ShopMenu.selectedIndex;
                    Hud.pressArrow((byte) 3);
                    ShopMenu.selectedIndex += ShopMenu.items.length;
                    ShopMenu.selectedIndex %= ShopMenu.items.length;
                    ShopMenu.descriptionLines = Draw.wrapText(ShopMenu.itemDescriptions[ShopMenu.selectedIndex], 226, Hud.fonts[1]);
                    Draw.resetScroll();
                }
                
                // Uses held rather than pressed keys, so holding UP or DOWN keeps the description
                // scrolling.
                Draw.scroll(Keys.isHeld(Keys.DOWN), Keys.isHeld(Keys.UP));
                
                if (Keys.isPressed(131072)) 
                {
                    // Left soft key does nothing in the detail view
                }
                else if (Keys.isPressed(262144)) 
                {
                    // Leaving the detail page puts the selected item on the bottom visible row,
                    // clamped at 0: selection 6 gives offset 3 (rows 3 to 6), and selection 1
                    // gives -2, which becomes 0.
                    ShopMenu.scrollOffset = ShopMenu.selectedIndex - ShopMenu.visibleCount + 1;
                    
                    if (ShopMenu.scrollOffset < 0) 
                    {
                        ShopMenu.scrollOffset = 0;
                    }
                    
                    ShopMenu.state = 0;
                }
                else if (Keys.isPressed(Keys.CONFIRM) && !ShopMenu.items[ShopMenu.selectedIndex].purchased && !ShopMenu.items[ShopMenu.selectedIndex].isLocked()) 
                {
                    // Confirm is ignored for items already purchased or still locked, so the
                    // dialog never opens for them.
                    ShopMenu.canAfford = PlayerCharacter.money >= ShopMenu.prices[ShopMenu.selectedIndex];
                    ShopMenu.state = 2;
                }
                
                break;
            
            case 2:
                // With enough money, key 131072 buys and 262144 cancels; without it, only 131072
                // closes the dialog. Every branch returns to the detail page.
                if (ShopMenu.canAfford) 
                {
                    if (Keys.isPressed(131072)) 
                    {
                        // Buying the upgrade
                        PlayerCharacter.money -= ShopMenu.prices[ShopMenu.selectedIndex];
                        // The price and the item come from the same selectedIndex that was used
                        // when canAfford was set, since the index cannot change while the dialog
                        // is open.
                        items[ShopMenu.selectedIndex].purchase();
                        
                        ShopMenu.state = 1;
                    }
                    else if (Keys.isPressed(262144)) 
                    {
                        // Not buying
                        ShopMenu.state = 1;
                    }
                }
                else if (Keys.isPressed(131072)) 
                {
                    ShopMenu.state = 1;
                }
        }
        
        return true;
    }
    
    /**
     * Draws only the current state; state 2 draws the detail page first so the dialog lies on top
     * of it.
     */
    public static void render(final Graphics targetGraphics, final int centreY_3) 
    {
        switch (ShopMenu.state) 
        {
            case 0:
                ShopMenu.renderList(targetGraphics, 30, centreY_3);
                break;
            
            case 1:
                ShopMenu.renderDetail(targetGraphics, 128, centreY_3 - 32);
                break;
            
            case 2:
                // Details
                ShopMenu.renderDetail(targetGraphics, 128, centreY_3 - 32);
                
                // Buy dialog
                int dialogWidth = 128;
                // The dialog is 128 wide unless the padded failure message needs a wider box.
                int requiredWidth = Draw.boxWidth(Hud.fonts[1].stringWidth("  Insufficient funds  "));
                
                if (128 < requiredWidth) 
                {
                    dialogWidth = requiredWidth;
                }
                
                // Shift binds looser than minus, so x is (256 - dialogWidth) >> 1, centring the
                // box on the 256-wide layout: a width of 128 gives x 64.
                Draw.drawBox(targetGraphics, 256 - dialogWidth >> 1, 64, dialogWidth, 128, 0, 16777215);
                targetGraphics.setColor(0);
                // Dark strip along the bottom edge, lineHeight + 1 pixels tall, behind the labels
                // drawn at y 254.
                Draw.fillRect(targetGraphics, 0, 256 - (Layout.lineHeight + 2), 255, Layout.lineHeight + 2 - 1);
                targetGraphics.setColor(16777215);
                
                if (ShopMenu.canAfford) 
                {
                    Draw.drawString(targetGraphics, "OK to buy?", 128, 70, 17, Hud.fonts[1]);
                    Draw.drawString(targetGraphics, "Yes", 10, 254, 36, Hud.fonts[1]);
                    Draw.drawString(targetGraphics, "No", 246, 254, 40, Hud.fonts[1]);
                }
                else 
                {
                    Draw.drawString(targetGraphics, "Insufficient funds", 128, 70, 17, Hud.fonts[1]);
                    // Only one label appears here, matching update, where only key 131072 closes
                    // this dialog.
                    Draw.drawString(targetGraphics, "Yes", 10, 254, 36, Hud.fonts[1]);
                }
                
                Hud.setSoftKeys(-1, -1);
                break;
        }
    }
    
    /**
     * Draws rows scrollOffset to scrollOffset + visibleCount - 1, placing each by its position
     * inside the window rather than by its item index.
     */
    private static void renderList(final Graphics targetGraphics, final int x, final int centreY_2) 
    {
        for (int i = ShopMenu.scrollOffset; i < ShopMenu.scrollOffset + ShopMenu.visibleCount; ++i) 
        {
            // The selected row passes false as the last drawName argument where other rows pass
            // true, and it also gets a 6 by 6 marker ending 3 pixels left of x, centred on the row
            // through lineCentre.
            if (i == ShopMenu.selectedIndex) 
            {
                ShopMenu.items[ShopMenu.selectedIndex].drawName(targetGraphics, ShopMenu.upgradeNames[ShopMenu.selectedIndex], x, centreY_2 + Layout.lineHeight * (i - ShopMenu.scrollOffset), 20, false);
                targetGraphics.setColor(16711680);
                // Selection marker left of the entry
                Draw.fillRect(targetGraphics, x - 3 - 6, centreY_2 + Layout.lineHeight * (i - ShopMenu.scrollOffset) + Layout.lineCentre - 3, 6, 6);
            }
            else 
            {
                ShopMenu.items[i].drawName(targetGraphics, ShopMenu.upgradeNames[i], x, centreY_2 + Layout.lineHeight * (i - ShopMenu.scrollOffset), 20, true);
            }
        }
        
        // Both arrows are drawn at every scroll position, since the list wraps and can always move
        // either way.
        Hud.drawArrow(targetGraphics, (byte) 0, 128, centreY_2 - 12);
        Hud.drawArrow(targetGraphics, (byte) 1, 128, centreY_2 + ShopMenu.visibleCount * Layout.lineHeight + 12);
    }
    
    private static void renderDetail(final Graphics targetGraphics, final int centreX_5, final int y_12) 
    {
        // The title colour depends on isLocked of the selected item.
        final int titleColour = ShopMenu.items[ShopMenu.selectedIndex].isLocked() ? 11184810 : 52352;
        Draw.drawStringColoured(targetGraphics, ShopMenu.upgradeNames[ShopMenu.selectedIndex], centreX_5, y_12, 17, titleColour, titleColour, Hud.fonts[1]);
        targetGraphics.setColor(16774539);
        ShopMenu.items[ShopMenu.selectedIndex].drawName(targetGraphics, ShopMenu.upgradeNames[ShopMenu.selectedIndex], centreX_5, y_12, 17, false);
        
        Hud.drawArrow(targetGraphics, (byte) 2, 18, y_12 + Layout.titleCentre);
        Hud.drawArrow(targetGraphics, (byte) 3, 238, y_12 + Layout.titleCentre);
        
        // The description box starts titleHeight + 20 below the title.
        final int descriptionY = y_12 + (Layout.titleHeight + 10) + 10;
        Draw.drawBox(targetGraphics, 10, descriptionY, 236, 144, 0, 16777215);
        targetGraphics.setColor(16774539);
        // Text sits 5 pixels inside the 236-wide box and is drawn 226 wide and 120 tall.
        ShopMenu.items[ShopMenu.selectedIndex].drawDescription(targetGraphics, ShopMenu.descriptionLines, 15, descriptionY + 12, 226, 120);
        
        // Draw.canScrollUp and canScrollDown belong to Draw's scroll state, which update resets on
        // each selection change.
        if (Draw.canScrollUp) 
        {
            Hud.drawArrow(targetGraphics, (byte) 0, 128, descriptionY);
        }
        
        if (Draw.canScrollDown) 
        {
            Hud.drawArrow(targetGraphics, (byte) 1, 128, descriptionY + 144);
        }
        
        // A purchased item shows a steady label; otherwise the prompt blinks, shown while
        // currentTimeMillis / 400 is even, so it toggles every 400 ms. Nothing is drawn here while
        // the dialog is open.
        if (ShopMenu.state != 2 && (ShopMenu.items[ShopMenu.selectedIndex].purchased || System.currentTimeMillis() / 400L % 2L == 0L)) 
        {
            Draw.drawString(targetGraphics, ShopMenu.items[ShopMenu.selectedIndex].purchased ? "<Have purchased>" : "<Press confirm to buy>", centreX_5, 256 - Layout.titleHeight - 10, 17, Hud.fonts[1]);
        }
    }
}

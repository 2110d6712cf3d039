import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Runnable {
    public Widget[] widgets;
    public static int frameCount = 0;
    public static Renderer renderer;
    public static boolean slotFlags[];
    public int status;
    public boolean dirty = false;
    public boolean evaluated[];
    public static Actor player;
    public static int[] primaryCounts;
    public static int[] secondaryCounts;
    public static int[] levels;
    boolean active;
    int x;
    public static int y = 0;
    private int selectedIndex;
    public static Image barImage, digitFont;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    public static final int[] slotOffsets = {0, 10, 15, 18, 20};
    public int[] slideSteps;
    public static Image mmsBackground;
    public static Image mmsMessage;
    public static Image cornerImage;
    public static Image panelImage;
    public static Image barSheet;
    public static Image equipIcon;
    public static Image cardImage;

    private void drawStageRows(final Graphics g, final Image[] images, final Image image, final int[][] rows, final int left, final int top) {
        final int iconX = 6;
        final int iconY = 152;
        final int firstBarX = 21;
        final int firstRowY = 159;
        final int firstTextX = 20;
        final int firstTextY = 149;
        final int rowHeight = 17;
        final int rowSpacing = 17;
        final int secondBarX = 72;
        final int secondRowY = 159;
        final int secondTextX = 69;
        final int secondTextY = 149;
        final int thirdBarX = 123;
        final int thirdRowY = 159;
        final int thirdTextX = 120;
        final int thirdTextY = 149;
        final int frameX = 19;
        final int frameY = 155;
        final int firstBarY = 157;
        final int secondBarY = 157;
        final int thirdBarY = 157;
        for (int i = 0; i < rows.length; ++i) {
            // Each row holds three current/max pairs, so it needs six entries; row i is drawn 17
            // pixels below row i - 1.
            final int current1 = rows[i][0];
            final int max1 = rows[i][1];
            final int current2 = rows[i][2];
            final int max2 = rows[i][3];
            final int current3 = rows[i][4];
            final int max3 = rows[i][5];
            // The clip is reset to the full 176x208 screen before each draw so that no clip left
            // by an earlier call crops the next one.
            g.setClip(0, 0, 176, 208);
            // The member's icon is taken from a 35-pixel column of barSheet chosen by the member
            // index.
            renderer.drawRegion(g, barSheet, ((Team) player).members[i].index * 35, 0, 11, 11, 0, iconX, iconY + i * rowHeight, 0);
            g.setClip(0, 0, 176, 208);
            final StringBuffer sb = new StringBuffer();
            // Clamping keeps both the printed value and the bar width between 0 and max.
            final int value1 = Util.clamp(current1, 0, max1);
            String.valueOf(value1).length();
            sb.append(value1);
            sb.append('/');
            sb.append(max1);
            Util.toDigits(sb.toString());
            drawNumber(sb.toString(), firstTextX, firstTextY + i * rowSpacing, digitFont, g);
            g.setClip(0, 0, 176, 208);
            sb.delete(0, sb.length());
            final int value2 = Util.clamp(current2, 0, max2);
            String.valueOf(value2).length();
            sb.append(value2);
            sb.append('/');
            sb.append(max2);
            drawNumber(sb.toString(), secondTextX, secondTextY + i * rowSpacing, digitFont, g);
            g.setClip(0, 0, 176, 208);
            sb.delete(0, sb.length());
            final int value3 = Util.clamp(current3, 0, max3);
            String.valueOf(value3).length();
            sb.append(value3);
            sb.append('/');
            sb.append(max3);
            drawNumber(sb.toString(), thirdTextX, thirdTextY + i * rowHeight, digitFont, g);
            g.setClip(0, 0, 176, 208);
            // Bar width scales the clamped value to at most 44 pixels: 30 of 60 gives 22. The max
            // in each pair must be nonzero, or the integer division throws ArithmeticException.
            final int barWidth1 = (value1 * 44) / max1;
            renderer.drawRegion(g, barImage, 16, 33, barWidth1, 4, 0, firstBarX, firstBarY + i * rowHeight, 0);
            g.setClip(0, 0, 176, 208);
            final int barWidth2 = (value2 * 44) / max2;
            renderer.drawRegion(g, barImage, 16, 29, barWidth2, 4, 0, secondBarX, secondBarY + i * rowSpacing, 0);
            g.setClip(0, 0, 176, 208);
            final int barWidth3 = (value3 * 44) / max3;
            renderer.drawRegion(g, barImage, 16, 25, barWidth3, 4, 0, thirdBarX, thirdBarY + i * rowHeight, 0);
            g.setClip(0, 0, 176, 208);
            // The three frames sit 51 pixels apart at x 19, 70 and 121, and each bar starts 2
            // pixels inside its frame.
            for (int j = 0; j < 3; ++j) {
                renderer.drawRegion(g, barImage, 1, 38, 48, 8, 0, frameX + j * 51, frameY + i * rowHeight, 0);
            }
        }
    }

    public void drawDigits(final Graphics g, final Image image, final int[] digits, final int left, final int top, final int spacing) {
        for (int i = 0; i < digits.length; ++i) {
            // Glyphs are 6 pixels wide and laid out side by side in the sheet, so digit d starts
            // at x = 6d. The spacing between drawn digits is set separately by the caller.
            drawAnchoredRegion(g, image, digits[i] * 6, 0, 6, image.getHeight(), 0, left + i * spacing, top, 20);
        }
    }

    public static void setClipSaving(final Graphics graphics, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        // There is only one saved clip, so a second call before restoreClip overwrites the first.
        GameScreen.savedClipX = graphics.getClipX();
        GameScreen.savedClipY = graphics.getClipY();
        GameScreen.savedClipWidth = graphics.getClipWidth();
        GameScreen.savedClipHeight = graphics.getClipHeight();
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void restoreClip(final Graphics graphics) {
        graphics.setClip(GameScreen.savedClipX, GameScreen.savedClipY, GameScreen.savedClipWidth, GameScreen.savedClipHeight);
    }

    public static void drawAnchoredString(final Graphics graphics, final String s, int x, final int top, final int anchor) {
        // Bit 0x4 takes priority and leaves x as given; otherwise 0x8 right-aligns and 0x2 centres
        // on the string width.
        if ((anchor & 0x4) != 0x4) {
            if ((anchor & 0x8) == 0x8) {
                x -= graphics.getFont().stringWidth(s);
            }
            else if ((anchor & 0x2) == 0x2) {
                x -= graphics.getFont().stringWidth(s) >> 1;
            }
        }
        // Vertical placement assumes 12-pixel-high text: 0x20 lifts by 12 and 0x1 by 6, and 0x10
        // takes priority and leaves the y as given.
        int textY = top - 0;
        if ((anchor & 0x10) != 0x10) {
            if ((anchor & 0x20) == 0x20) {
                textY -= 12;
            }
            else if ((anchor & 0x1) == 0x1) {
                textY -= 6;
            }
        }
        // The anchor is fully resolved above, so the text is always drawn top-left (20).
        graphics.drawString(s, x, textY, 20);
    }

    public static void drawAnchoredRegion(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int destX, final int destY, final int anchor) {
        int drawX = destX;
        // Same bit handling as drawAnchoredString, but it shifts by the region's own width and
        // height instead of the font metrics.
        if ((anchor & 0x4) != 0x4) {
            if ((anchor & 0x8) == 0x8) {
                drawX -= width;
            }
            else if ((anchor & 0x2) == 0x2) {
                drawX -= width >> 1;
            }
        }
        int drawY = destY;
        if ((anchor & 0x10) != 0x10) {
            if ((anchor & 0x20) == 0x20) {
                drawY -= height;
            }
            else if ((anchor & 0x1) == 0x1) {
                drawY -= height >> 1;
            }
        }
        renderer.drawRegion(graphics, image, srcX, srcY, width, height, transform, drawX, drawY, 20);
    }

    // Values past one bound wrap around to the other bound.
    public static int wrapInRange(final int value, final int bound1, final int bound2) {
        // Bounds may come in either order. Out-of-range values jump to the opposite end rather
        // than wrapping by the excess: with bounds 0 and 10, both 11 and 15 give 0, and -1 gives
        // 10.
        int low = bound1;
        int high = bound2;
        if (low > high) {
            final int swap = low;
            low = high;
            high = swap;
        }
        if (value > high) {
            return low;
        }
        if (value < low) {
            return high;
        }
        return value;
    }

    public static void drawDialog(final Graphics graphics, final String s, final String[] lines, final int rgb) {
        int width = 81;
        // Titles longer than four characters widen the panel from 81 to 91 pixels.
        if (s.length() > 4) {
            width += 10;
        }
        drawImageAt(graphics, cornerImage, 0, 155, 176, 53);
        // The panel is right-aligned to the 176-pixel screen edge, so it starts at 176 - width.
        drawImageAt(graphics, panelImage, -(0 + width) + 176, 126, width, 28);
        graphics.setColor(rgb);
        for (int i = 0; i < lines.length; ++i) {
            // Anchor 5 keeps x at 11 and lifts each line by 6; lines are 21 pixels apart from y
            // 171.
            drawAnchoredString(graphics, lines[i], 11, 161 + i * 21 + 10, 5);
        }
        // Anchor 3 centres the title on the panel: for width 81 it is centred at 176 - 40 = 136.
        drawAnchoredString(graphics, s, -(0 + (width >> 1)) + 176, 140, 3);
    }

    // Slides the selected entry out and the others back in, one step per call.
    public void updateSlides(final int unused) {
        for (int i = 0; i < 9; ++i) {
            // slideSteps index slotOffsets, so they stay between 0 and 4; the selected entry moves
            // toward the 20-pixel offset and all others return to 0. The argument is not used.
            if (i == this.selectedIndex && this.slideSteps[i] < slotOffsets.length - 1) {
                ++this.slideSteps[i];
            }
            if (i != this.selectedIndex && this.slideSteps[i] != 0) {
                --this.slideSteps[i];
            }
        }
    }

    public void drawMenu(final Graphics graphics) {
        // Nothing is drawn until both menu images are present.
        if (mmsBackground == null || mmsMessage == null) {
            return;
        }
        for (int i = 0; i < 9; ++i) {
            graphics.setClip(0, 0, 176, 208);
            // Each of the nine entries is a 50x20 window shifted right by the offset for its slide
            // step.
            graphics.setClip(2 + slotOffsets[this.slideSteps[i]], 2 + 20 * i, 50, 20);
            // The selected entry shows the second frame of the background strip.
            if (i == this.selectedIndex) {
                graphics.drawImage(mmsBackground, 2 + slotOffsets[this.slideSteps[i]], 2 + 20 * i - 20, 0);
            }
            else {
                graphics.drawImage(mmsBackground, 2 + slotOffsets[this.slideSteps[i]], 2 + 20 * i, 0);
            }
            // The clip is 11 pixels high at 6 + 20i while the image top is at 6 + 9i, so entry i
            // shows the 11-pixel band starting 11i pixels into mmsMessage.
            graphics.setClip(2 + slotOffsets[this.slideSteps[i]] + 7, 2 + 20 * i + 4, 36, 11);
            graphics.drawImage(mmsMessage, 2 + slotOffsets[this.slideSteps[i]] + 7, 6 + 9 * i, 0);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    public static void drawCardLabel(final Graphics graphics, final String s) {
        final int[] digits = Util.toDigits(s);
        // The label is centred on x 88 (half of 176): card width plus a 3-pixel gap plus 5 pixels
        // per digit. For a 20-pixel card and 3 digits that is 38 pixels, so labelX is 69 and the
        // digits start at 92.
        final int labelX = 88 - ((3 + digits.length * 5 + cardImage.getWidth()) / 2);
        final int digitsX = labelX + cardImage.getWidth() + 3;
        for (int i = 0; i < digits.length; ++i) {
            // Glyphs are 6 pixels wide in the sheet but advance only 5, so neighbouring digits
            // overlap by one pixel.
            drawAnchoredRegion(graphics, equipIcon, digits[i] * 6, 0, 6, equipIcon.getHeight(), 0, digitsX + i * 5, 188, 20);
        }
        drawAnchoredRegion(graphics, cardImage, 0, 0, cardImage.getWidth(), cardImage.getHeight(), 0, labelX, 188, 20);
    }

    // Returns 4 when the items of the current mode form a full matching set.
    public int evaluateHand(Inventory inventory) {
        // Each of the seven counters starts at zero and moves one step per item, up when the item
        // falls in its band and down otherwise. Only a counter that never went down can end at 4
        // (all four items in band) or at 3 (items 1 to 3 in band), so those exact values mean a
        // full set.
        for (int i = 0; i < 7; i++) {
            primaryCounts[i] = 0;
            secondaryCounts[i] = 0;
            levels[i] = 0;
        }
        int evaluationResult = 0;

        if (frameCount == 0) {
            for (int i=0; i<4; i++) {
                if (inventory.items[i] < 10 && inventory.items[i] >= 0) {
                    primaryCounts[0]++;
                } else {
                    --primaryCounts[0];
                }
                if (inventory.items[i] >= 10 && inventory.items[i] < 20) {
                    primaryCounts[1]++;
                } else {
                    --primaryCounts[1];
                }
                if (inventory.items[i] >= 20 && inventory.items[i] < 30) {
                    primaryCounts[2]++;
                } else {
                    --primaryCounts[2];
                }
                if (inventory.items[i] >= 30 && inventory.items[i] < 40) {
                    primaryCounts[3]++;
                } else {
                    --primaryCounts[3];
                }
                if (inventory.items[i] >= 40 && inventory.items[i] < 50) {
                    primaryCounts[4]++;
                } else {
                    --primaryCounts[4];
                }
                if (inventory.items[i] >= 50 && inventory.items[i] < 60) {
                    primaryCounts[5]++;
                } else {
                    --primaryCounts[5];
                }
                if (inventory.items[i] >= 100 && inventory.items[i] < 110) {
                    primaryCounts[6]++;
                } else {
                    --primaryCounts[6];
                }
            }

        } else if (frameCount == 1) {
            // Item 0 is skipped as a member and acts as the key instead: every band also requires
            // item 0 in its paired range (60 to 61 for band 0, 62 to 63 for band 1, and so on), or
            // exactly 111 for the 100 to 109 band.
            for (int i=1; i<4; i++) {
                if (inventory.items[i] < 10 && inventory.items[i] >= 0 && inventory.items[0] >= 60 && inventory.items[0] < 62) {
                    secondaryCounts[0]++;
                } else {
                    --secondaryCounts[0];
                }
                if (inventory.items[i] >= 10 && inventory.items[i] < 20 && inventory.items[0] >= 62 && inventory.items[0] < 64) {
                    secondaryCounts[1]++;
                } else {
                    --secondaryCounts[1];
                }
                if (inventory.items[i] >= 20 && inventory.items[i] < 30 && inventory.items[0] >= 64 && inventory.items[0] < 66) {
                    secondaryCounts[2]++;
                } else {
                    --secondaryCounts[2];
                }
                if (inventory.items[i] >= 30 && inventory.items[i] < 40 && inventory.items[0] >= 66 && inventory.items[0] < 68) {
                    secondaryCounts[3]++;
                } else {
                    --secondaryCounts[3];
                }
                if (inventory.items[i] >= 40 && inventory.items[i] < 50 && inventory.items[0] >= 68 && inventory.items[0] < 70) {
                    secondaryCounts[4]++;
                } else {
                    --secondaryCounts[4];
                }
                if (inventory.items[i] >= 50 && inventory.items[i] < 60 && inventory.items[0] >= 70 && inventory.items[0] < 72) {
                    secondaryCounts[5]++;
                } else {
                    --secondaryCounts[5];
                }
                if (inventory.items[i] >= 100 && inventory.items[i] < 110 && inventory.items[0] == 111) {
                    secondaryCounts[6]++;
                } else {
                    --secondaryCounts[6];
                }
            }

        } else if (frameCount == 2) {
            for (int i=1; i<4; i++) {
                if (inventory.items[i] < 10 && inventory.items[i] >= 0 && inventory.items[0] >= 80 && inventory.items[0] < 82) {
                    levels[0]++;
                } else {
                    --levels[0];
                }
                if (inventory.items[i] >= 10 && inventory.items[i] < 20 && inventory.items[0] >= 82 && inventory.items[0] < 84) {
                    levels[1]++;
                } else {
                    --levels[1];
                }
                if (inventory.items[i] >= 20 && inventory.items[i] < 30 && inventory.items[0] >= 84 && inventory.items[0] < 86) {
                    levels[2]++;
                } else {
                    --levels[2];
                }
                if (inventory.items[i] >= 30 && inventory.items[i] < 40 && inventory.items[0] >= 86 && inventory.items[0] < 88) {
                    levels[3]++;
                } else {
                    --levels[3];
                }
                if (inventory.items[i] >= 40 && inventory.items[i] < 50 && inventory.items[0] >= 88 && inventory.items[0] < 90) {
                    levels[4]++;
                } else {
                    --levels[4];
                }
                if (inventory.items[i] >= 50 && inventory.items[i] < 60 && inventory.items[0] >= 90 && inventory.items[0] < 92) {
                    levels[5]++;
                } else {
                    --levels[5];
                }
                if (inventory.items[i] >= 100 && inventory.items[i] < 110 && inventory.items[0] == 113) {
                    levels[6]++;
                } else {
                    --levels[6];
                }
            }

        }
        // primaryCounts, secondaryCounts and levels are shared statics and need at least seven
        // entries; a match in any one of them is enough for a result of 4.
        for (int i = 0; i < 7; i++) {
            if (primaryCounts[i] == 4) {
                evaluationResult = 4;
            }
            if (secondaryCounts[i] == 3) {
                evaluationResult = 4;
            }
            if (levels[i] == 3) {
                evaluationResult = 4;
            }
        }
        // On a match the stats are boosted and the flag for the current mode is set; otherwise
        // both dirty and that flag are cleared.
        if ( evaluationResult == 4 ) {
            dirty = true;
            boostStats(inventory);
            evaluated[frameCount] = true;
        }
        else {
            this.dirty = false;
            this.evaluated[frameCount] = false;
        }

        return evaluationResult;
    }

    // Like evaluateHand, but picks the rule set from the inventory's name.
    public int evaluateHandByName(Inventory inventory) {
        // The rule set comes from the inventory's string form compared against the names in Util.
        // The three checks are separate ifs rather than a chain.
        for (int i = 0; i < 7; i++) {
            primaryCounts[i] = 0;
            secondaryCounts[i] = 0;
            levels[i] = 0;
        }
        String itemName = String.valueOf(inventory);
        int evaluationResult = 0;

        if (itemName.equals(Util.primaryName)) {
            for (int i=0; i<4; i++) {
                if (inventory.items[i] < 10 && inventory.items[i] >= 0) {
                    primaryCounts[0]++;
                } else {
                    primaryCounts[0]--;
                }
                if (inventory.items[i] >= 10 && inventory.items[i] < 20) {
                    primaryCounts[1]++;
                } else {
                    primaryCounts[1]--;
                }
                if (inventory.items[i] >= 20 && inventory.items[i] < 30) {
                    primaryCounts[2]++;
                } else {
                    primaryCounts[2]--;
                }
                if (inventory.items[i] >= 30 && inventory.items[i] < 40) {
                    primaryCounts[3]++;
                } else {
                    primaryCounts[3]--;
                }
                if (inventory.items[i] >= 40 && inventory.items[i] < 50) {
                    primaryCounts[4]++;
                } else {
                    primaryCounts[4]--;
                }
                if (inventory.items[i] >= 50 && inventory.items[i] < 60) {
                    primaryCounts[5]++;
                } else {
                    primaryCounts[5]--;
                }
                if (inventory.items[i] >= 100 && inventory.items[i] < 110) {
                    primaryCounts[6]++;
                } else {
                    primaryCounts[6]--;
                }
            }

        }
        if (itemName.equals(Util.secondaryName)) {
            for (int i=1; i<4; i++) {
                if (inventory.items[i] < 10 && inventory.items[i] >= 0 && inventory.items[0] >= 60 && inventory.items[0] < 62) {
                    secondaryCounts[0]++;
                } else {
                    --secondaryCounts[0];
                }
                if (inventory.items[i] >= 10 && inventory.items[i] < 20 && inventory.items[0] >= 62 && inventory.items[0] < 64) {
                    secondaryCounts[1]++;
                } else {
                    --secondaryCounts[1];
                }
                if (inventory.items[i] >= 20 && inventory.items[i] < 30 && inventory.items[0] >= 64 && inventory.items[0] < 66) {
                    secondaryCounts[2]++;
                } else {
                    --secondaryCounts[2];
                }
                if (inventory.items[i] >= 30 && inventory.items[i] < 40 && inventory.items[0] >= 66 && inventory.items[0] < 68) {
                    secondaryCounts[3]++;
                } else {
                    --secondaryCounts[3];
                }
                if (inventory.items[i] >= 40 && inventory.items[i] < 50 && inventory.items[0] >= 68 && inventory.items[0] < 70) {
                    secondaryCounts[4]++;
                } else {
                    --secondaryCounts[4];
                }
                if (inventory.items[i] >= 50 && inventory.items[i] < 60 && inventory.items[0] >= 70 && inventory.items[0] < 72) {
                    secondaryCounts[5]++;
                } else {
                    --secondaryCounts[5];
                }
                if (inventory.items[i] >= 100 && inventory.items[i] < 110 && inventory.items[0] == 111) {
                    secondaryCounts[6]++;
                } else {
                    --secondaryCounts[6];
                }
            }

        }
        if (itemName.equals(Util.tertiaryName)) {
            for (int i=1; i<4; i++) {
                if (inventory.items[i] < 10 && inventory.items[i] >= 0 && inventory.items[0] >= 80 && inventory.items[0] < 82) {
                    levels[0]++;
                } else {
                    --levels[0];
                }
                if (inventory.items[i] >= 10 && inventory.items[i] < 20 && inventory.items[0] >= 82 && inventory.items[0] < 84) {
                    levels[1]++;
                } else {
                    --levels[1];
                }
                if (inventory.items[i] >= 20 && inventory.items[i] < 30 && inventory.items[0] >= 84 && inventory.items[0] < 86) {
                    levels[2]++;
                } else {
                    --levels[2];
                }
                if (inventory.items[i] >= 30 && inventory.items[i] < 40 && inventory.items[0] >= 86 && inventory.items[0] < 88) {
                    levels[3]++;
                } else {
                    --levels[3];
                }
                if (inventory.items[i] >= 40 && inventory.items[i] < 50 && inventory.items[0] >= 88 && inventory.items[0] < 90) {
                    levels[4]++;
                } else {
                    --levels[4];
                }
                if (inventory.items[i] >= 50 && inventory.items[i] < 60 && inventory.items[0] >= 90 && inventory.items[0] < 92) {
                    levels[5]++;
                } else {
                    --levels[5];
                }
                if (inventory.items[i] >= 100 && inventory.items[i] < 110 && inventory.items[0] == 113) {
                    levels[6]++;
                } else {
                    --levels[6];
                }
            }

        }
        for (int i = 0; i < 7; i++) {
            if (primaryCounts[i] == 4) {
                evaluationResult = primaryCounts[i];
            } else if (secondaryCounts[i] == 3) {
                evaluationResult = 4;
            } else if (levels[i] == 3) {
                evaluationResult = 4;
            }
        }
        if ( evaluationResult == 4 ) {
            dirty = true;
            boostStats(inventory);
            // This flag is indexed by the inventory's own index, not by frameCount, and a match
            // also clears slotFlags for the current frameCount.
            evaluated[inventory.index] = true;
            slotFlags[frameCount] = false;
        }
        else {
            this.dirty = false;
            this.evaluated[inventory.index] = false;
        }

        return 0;
    }
}

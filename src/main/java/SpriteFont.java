import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite and bitmap font: loads frame, piece, cell and palette data, decodes
 * palettised pixel data into ARGB and draws frames and text.
 */
public final class SpriteFont {

  public static final int[] PLANE_ORDER = {0, 1};
  public static final int PLANE_COUNT   = PLANE_ORDER.length;
  public static final int PLANE_SHIFT   = PLANE_COUNT;
  public static final int PLANE_STRIDE  = PLANE_SHIFT + 1;
  public static final int[] FLIP_TABLE  = {0, 2, 1, 3, 5, 7, 4, 6};

  public boolean cacheImagesOnDraw = false;
  public static int cellWidth = 22;
  public static int cellHeight = 22;
  public boolean alphaOverride = false;
  public int overrideAlphaMask = 0;

  public boolean gradientEnabled = false;
  public static int gradientShift = 8;
  public int gradientTop = -1;
  public int gradientBottom = -1;
  public int gradientStartAlpha = 255 << gradientShift;
  public int gradientEndAlpha = 255 << gradientShift;
  public int gradientStep = 0;

  public static int maxLineWidth;
  public static int totalHeight;

  public static byte[] charMap;

  public static boolean colorCodesEnabled = true;
  public static int paletteOverride = -1;
  public int lineGap = 0;
  private byte spacingOffset = 0;

  public static short[] layoutBuffer = new short[300];
  public static int textStart = -1;
  public static int textEnd = -1;

  public static int[] scratchPixels = new int[25600];

  public int frameCount;
  public short[] srcX, srcY;
  public short[] frameWidth, frameHeight;
  public byte[] hitBoxStarts, hitBoxData;
  public byte[] groupSizes;
  public short[] groupStarts;
  public byte[] frameBounds;

  public byte[] glyphMetricsExtra;
  public byte[] pieceIds;
  public short[] pieceX, pieceY;
  public byte[] pieceFlags;
  public byte[] sequenceLengths;

  public short[] sequenceStarts;
  public byte[] stepFrameIds, stepTicks;
  public short[] cellX, cellY;
  public byte[] cellFlags;
  public int formatFlags;
  public int[][] palettes;
  public byte[] pngPalettes;
  public int paletteCount, paletteSize, currentPalette;
  public boolean hasAlpha;
  public short compressionType;
  public int indexMask;
  public int indexShift;
  public byte[] pixelData;
  public int[] pixelOffsets;

  public Image[][] frameImages;

  private static int readLE16(byte[] data, int pos) {
    return (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
  }

  private static int readLE32(byte[] data, int pos) {
    return (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8)
         | ((data[pos + 2] & 0xFF) << 16) | ((data[pos + 3] & 0xFF) << 24);
  }

  public final void loadData(byte[] src, int p) {
    try {
      int i;
      System.gc();
      p++;
      p++;
      formatFlags = readLE32(src, p);
      p += 4;
      frameCount = readLE16(src, p);
      p += 2;
      if (frameCount > 0) {
        if ((formatFlags & 34) != 0) {
          srcX = new short[frameCount];
          srcY = new short[frameCount];
        }
        frameWidth = new short[frameCount];
        frameHeight = new short[frameCount];
        for (i = 0; i < frameCount; i++) {
          if ((formatFlags & 2) != 0) {
            srcX[i] = src[p++];
            srcY[i] = src[p++];
          }
          if ((formatFlags & 32) != 0) {
            srcX[i] = (short) readLE16(src, p);
            p += 2;
            srcY[i] = (short) readLE16(src, p);
            p += 2;
          }
          if ((formatFlags & 32) != 0) {
            frameWidth[i] = (short) readLE16(src, p);
            p += 2;
            frameHeight[i] = (short) readLE16(src, p);
            p += 2;
          } else {
            frameWidth[i] = src[p++];
            frameHeight[i] = src[p++];
          }
        }
      }
      int mc;
      if ((mc = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8)) > 0) {
        pieceIds = new byte[mc];
        pieceX = new short[mc];
        pieceY = new short[mc];
        pieceFlags = new byte[mc];
        for (i = 0; i < mc; i++) {
          pieceIds[i] = src[p++];
          if ((formatFlags & 1024) != 0) {
            pieceX[i] = (short) readLE16(src, p);
            p += 2;
            pieceY[i] = (short) readLE16(src, p);
            p += 2;
          } else {
            pieceX[i] = src[p++];
            pieceY[i] = src[p++];
          }
          pieceFlags[i] = src[p++];
        }
      }
      short hitBoxTotal;
      if ((formatFlags & 32768) != 0) {
        hitBoxTotal = (short)((src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8));
        hitBoxData = new byte[hitBoxTotal << 2];
        for (i = 0; i < hitBoxTotal; i++) {
          hitBoxData[(i << 2) + 0] = src[p++];
          hitBoxData[(i << 2) + 1] = src[p++];
          hitBoxData[(i << 2) + 2] = src[p++];
          hitBoxData[(i << 2) + 3] = src[p++];
        }
      }
      int gc;
      if ((gc = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8)) > 0) {
        groupSizes = new byte[gc];
        groupStarts = new short[gc];
        hitBoxStarts = new byte[gc];
        byte hitBoxCursor = 0;
        for (i = 0; i < gc; i++) {
          groupSizes[i] = src[p++];
          p++;
          groupStarts[i] = (short)((src[p++] & 0xFF)
                         + ((src[p++] & 0xFF) << 8));
          if ((formatFlags & 32768) != 0) {
            hitBoxStarts[i] = hitBoxCursor;
            hitBoxCursor += (src[p++] & 0xFF);
          }
        }
        int gl = gc << 2;
        frameBounds = new byte[gl];
        for (i = 0; i < gl; i++) {
          frameBounds[i] = src[p++];
        }
        if ((formatFlags & 8192) != 0) {
          int glExtra = gc << 2;
          glyphMetricsExtra = new byte[glExtra];
          for (i = 0; i < glExtra; i++) {
            glyphMetricsExtra[i] = src[p++];
          }
        }
      }
      int ch;
      if ((ch = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8)) > 0) {
        stepFrameIds = new byte[ch];
        stepTicks = new byte[ch];
        cellX = new short[ch];
        cellY = new short[ch];
        cellFlags = new byte[ch];
        for (i = 0; i < ch; i++) {
          stepFrameIds[i] = src[p++];
          stepTicks[i] = src[p++];
          if ((formatFlags & 262144) != 0) {
            cellX[i] = (short) ((src[p++] & 0xFF)
                               + ((src[p++] & 0xFF) << 8));
            cellY[i] = (short) ((src[p++] & 0xFF)
                               + ((src[p++] & 0xFF) << 8));
          } else {
            cellX[i] = src[p++];
            cellY[i] = src[p++];
          }
          cellFlags[i] = src[p++];
        }
      }
      int ml;
      if ((ml = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8)) > 0) {
        sequenceLengths = new byte[ml];
        sequenceStarts = new short[ml];
        for (i = 0; i < ml; i++) {
          sequenceLengths[i] = src[p++];
          p++;
          sequenceStarts[i] = (short)((src[p++] & 0xFF)
                            + ((src[p++] & 0xFF) << 8));
        }
      }
      if (frameCount <= 0) {
        System.gc();
        return;
      }
      if ((formatFlags & 16777216) != 0) {
        int paletteFormat = (short)((src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8));
        paletteCount = src[p++] & 0xFF;
        paletteSize = src[p++] & 0xFF;
        if (paletteSize == 0) {
          paletteSize = 256;
        }
        palettes = new int[32][];
        for (int pi = 0; pi < paletteCount; pi++) {
          palettes[pi] = new int[paletteSize];
          if (paletteFormat == -30584) {
            // 32-bit ARGB entries
            for (int ci = 0; ci < paletteSize; ci++) {
              int argb = readLE32(src, p);
              p += 4;
              if ((argb & -16777216) != -16777216) {
                hasAlpha = true;
              }
              palettes[pi][ci] = argb;
            }
          } else if (paletteFormat == 17476) {
            // 16-bit ARGB4444 entries
            for (int ci = 0; ci < paletteSize; ci++) {
              int pixel = readLE16(src, p);
              p += 2;
              if ((pixel & 61440) != 61440) {
                hasAlpha = true;
              }
              palettes[pi][ci] = ((pixel & 61440) << 16)
                              | ((pixel & 61440) << 12)
                              | ((pixel & 3840) << 12)
                              | ((pixel & 3840) << 8)
                              | ((pixel & 240) << 8)
                              | ((pixel & 240) << 4)
                              | ((pixel & 15) << 4)
                              | (pixel & 15);
            }
          } else if (paletteFormat == 25861) {
            // 16-bit RGB565 entries, magenta marks transparency
            for (int ci = 0; ci < paletteSize; ci++) {
              int pixel = readLE16(src, p);
              p += 2;
              int alpha = -16777216;
              if (pixel == 63519) {
                alpha = 0;
                hasAlpha = true;
              }
              palettes[pi][ci] = alpha
                              | ((pixel & 63488) << 8)
                              | ((pixel & 2016) << 5)
                              | ((pixel & 31) << 3);
            }
          }
        }
        compressionType = (short)((src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8));
        // Derive the palette index mask and run-length shift from the palette size.
        if (compressionType == 25840) {
          int bits = paletteSize - 1;
          indexMask = 1;
          indexShift = 0;
          while (bits != 0) {
            bits >>= 1;
            indexMask <<= 1;
            indexShift++;
          }
          indexMask--;
        }
        if (frameCount > 0) {
          pixelOffsets = new int[frameCount];
          int offset = 0;
          int tmp = p;
          for (i = 0; i < frameCount; i++) {
            int len = (src[tmp++] & 0xFF) + ((src[tmp++] & 0xFF) << 8);
            pixelOffsets[i] = offset;
            tmp += len;
            offset += len;
          }
          pixelData = new byte[offset];
          for (i = 0; i < frameCount; i++) {
            int len = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8);
            System.arraycopy(src, p, pixelData, pixelOffsets[i], len);
            p += len;
          }
        }
      }
      if ((formatFlags & 536870912) != 0) {
        int pngLen = (src[p++] & 0xFF) + ((src[p++] & 0xFF) << 8);
        pixelData = new byte[pngLen];
        System.arraycopy(src, p, pixelData, 0, pngLen);
        p += pngLen;
        paletteCount = src[p++] & 0xFF;
        paletteSize = src[p++] & 0xFF;
        if (paletteSize == 0) {
          paletteSize = 256;
        }
        int palEntryBytes = paletteSize * 3 + 4 + paletteSize + 4;
        pngPalettes = new byte[paletteCount * palEntryBytes];
        System.arraycopy(src, p, pngPalettes, 0, paletteCount * palEntryBytes);
      }
      System.gc();
    } catch (Exception e) {
    }
  }

  public final void remapFrames(int newCount, short[] mapping) {
    int i;
    short[] tmpW = new short[newCount];
    short[] tmpH = new short[newCount];
    for (i = 0; i < newCount; i++) {
      tmpW[i] = frameWidth[0];
      tmpH[i] = frameHeight[0];
    }
    frameWidth = tmpW;
    frameHeight = tmpH;
    for (int pi = 0; pi < paletteCount; pi++) {
      Image[] tmpImgs = new Image[newCount];
      for (i = 0; i < mapping.length; i++) {
        if (mapping[i] >= 0) {
          tmpImgs[i] = frameImages[pi][mapping[i]];
        }
      }
      frameImages[pi] = tmpImgs;
    }
    int[] offsets = new int[newCount];
    for (i = 0; i < mapping.length; i++) {
      if (mapping[i] >= 0) {
        offsets[i] = pixelOffsets[mapping[i]];
      }
    }
    pixelOffsets = offsets;
    frameCount = newCount;
  }

  public final void buildPaletteImages(int paletteIndex, int startFrame, int endFrame, int source) {
    if (frameCount == 0) {
      return;
    }
    if (endFrame == -1) {
      endFrame = frameCount - 1;
    }
    if (frameImages == null) {
      frameImages = new Image[paletteCount][];
    }
    if ((formatFlags & 16777216) != 0) {
      if (frameImages[paletteIndex] == null) {
        frameImages[paletteIndex] = new Image[frameCount];
      }
      if (source >= 0) {
        for (int i = startFrame; i <= endFrame; i++) {
          frameImages[paletteIndex][i] = frameImages[source][i];
        }
      } else {
        int savedPalette = currentPalette;
        currentPalette = paletteIndex;
        for (int i = startFrame; i <= endFrame; i++) {
          int w = frameWidth[i] & 255;
          int h = frameHeight[i] & 255;
          int[] px;
          if (w > 0 && h > 0 && (px = decodeFrame(i)) != null) {
            boolean alpha = false;
            int n = w * h;
            for (int j = 0; j < n; j++) {
              if ((px[j] & -16777216) != -16777216) {
                alpha = true;
                break;
              }
            }
            frameImages[paletteIndex][i] = Image.createRGBImage(px, w, h, alpha);
          }
        }
        currentPalette = savedPalette;
      }
    }
    if ((formatFlags & 536870912) != 0) {
      try {
        if (frameImages[paletteIndex] == null) {
          frameImages[paletteIndex] = new Image[1];
        }
        int palColors = paletteSize * 3 + 4;
        int palAlpha = paletteSize + 4;
        int destOff = 41;
        System.arraycopy(pngPalettes, paletteIndex * (palColors + palAlpha),
          pixelData, destOff, palColors);
        System.arraycopy(pngPalettes, paletteIndex * (palColors + palAlpha) + palColors,
          pixelData, destOff + palColors + 8, palAlpha);
        frameImages[paletteIndex][0] = Image.createImage(pixelData, 0, pixelData.length);
      } catch (Exception ex) {
      }
    }
  }

  public final void prepareFrameImages(int seqIdx) {
    int n = getGroupSize(seqIdx);
    for (int i = 0; i < n; i++) {
      int idx = groupStarts[seqIdx] + i;
      int frame = pieceIds[idx] & 255;
      buildPaletteImages(0, frame, frame, -1);
    }
  }

  public final void releaseData() {
    pixelData = null;
    pixelOffsets = null;
    palettes = null;
    if ((formatFlags & 536870912) != 0) {
      pngPalettes = null;
    }
  }

  public final int getStepTicks(int seqIdx, int offset) {
    return stepTicks[sequenceStarts[seqIdx] + offset] & 0xFF;
  }

  public final int getSequenceLength(int seqIdx) {
    return sequenceLengths[seqIdx] & 0xFF;
  }

  private int getGroupSize(int groupIdx) {
    return groupSizes[groupIdx] & 0xFF;
  }

  public final int getFrameWidth(int frameIdx) {
    return frameWidth[frameIdx] & 0xFF;
  }

  public final int getFrameHeight(int frameIdx) {
    return frameHeight[frameIdx] & 0xFF;
  }

  public final int getFrameBoundsWidth(int frameGroupIndex) {
    return frameBounds[frameGroupIndex * 4 + 2] & 0xFF;
  }

  public final int getFrameBoundsHeight(int frameGroupIndex) {
    return frameBounds[frameGroupIndex * 4 + 3] & 0xFF;
  }

  public final int getPieceX(int groupIdx, int pieceOffset) {
    return pieceX[groupStarts[groupIdx] + pieceOffset];
  }

  public final int getPieceY(int groupIdx, int pieceOffset) {
    return pieceY[groupStarts[groupIdx] + pieceOffset];
  }

  public final int getHitBoxCount(int frameGroupIndex) {
    if (frameGroupIndex >= hitBoxStarts.length) {
      return -1;
    }
    if (frameGroupIndex == hitBoxStarts.length - 1) {
      return (hitBoxData.length >> 2) - hitBoxStarts[frameGroupIndex];
    }
    return hitBoxStarts[frameGroupIndex + 1] - hitBoxStarts[frameGroupIndex];
  }

  public final void readHitBox(int[] buf, int frameGroupIndex, int hitBoxIndex) {
    int idx = hitBoxIndex + hitBoxStarts[frameGroupIndex];
    idx <<= 2;
    buf[0] = hitBoxData[idx++];
    buf[1] = hitBoxData[idx++];
    buf[2] = hitBoxData[idx++];
    buf[3] = hitBoxData[idx];
  }

  public final int getHitBoxCountUnchecked(int frameGroupIndex) {
    byte start = hitBoxStarts[frameGroupIndex];
    if (frameGroupIndex < hitBoxStarts.length - 1) {
      return hitBoxStarts[frameGroupIndex + 1] - start;
    }
    return (hitBoxData.length >> 2) - start;
  }

  public final void drawSequenceStep(Graphics g,
      int seqIdx, int pieceOffset,
      int x, int y, int flag,
      int relX, int relY) {
    int idx = sequenceStarts[seqIdx] + pieceOffset;
    int frameIdLowByte = stepFrameIds[idx] & 0xFF;
    int frame = frameIdLowByte | ((cellFlags[idx] & 192) << 2);
    int offX = (flag & 1) != 0
        ? relX + cellX[idx]
        : relX - cellX[idx];
    int offY = (flag & 2) != 0
        ? relY + cellY[idx]
        : relY - cellY[idx];
    drawFrame(g, frame, x - offX, y - offY,
        flag ^ (cellFlags[idx] & 15), offX, offY);
  }

  public final void drawFrame(Graphics g,
      int groupIdx, int x, int y,
      int flag, int relX, int relY) {
    int n = groupSizes[groupIdx] & 0xFF;
    for (int i = 0; i < n; i++) {
      drawPieceAt(g, groupIdx, i, x, y, flag, relX, relY);
    }
  }

  private void drawPieceAt(Graphics g,
      int groupIdx, int pieceOffset,
      int x, int y,
      int flag, int relX, int relY) {
    int idx = groupStarts[groupIdx] + pieceOffset;
    int pf = pieceFlags[idx] & 255;
    int frame = (pieceIds[idx] & 255)
        | ((pf & 192) << 2);
    int dx, dy;
    if ((pf & 16) != 0) {
      dx = (flag & 1) != 0
          ? x - pieceX[idx]
          : x + pieceX[idx];
      dy = (flag & 2) != 0
          ? y - pieceY[idx]
          : y + pieceY[idx];
    } else {
      dx = (flag & 1) != 0
          ? x - (pieceX[idx]
              + (frameWidth[frame] & 255))
          : x + pieceX[idx];
      dy = (flag & 2) != 0
          ? y - (pieceY[idx]
              + (frameHeight[frame] & 255))
          : y + pieceY[idx];
    }
    if ((pf & 16) != 0) {
      drawFrame(g, frame, dx, dy,
          flag ^ (pf & 15), relX, relY);
    } else {
      drawCell(g, frame, dx, dy,
          flag ^ (pf & 15));
    }
  }

  private void drawCell(Graphics g,
      int frame, int x, int y, int flag) {
    int w = frameWidth[frame] & 0xFF;
    int h = frameHeight[frame] & 0xFF;
    if (w <= 0 || h <= 0) {
      return;
    }
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    if (x + w < cx || y + h < cy
        || x >= cx + cw || y >= cy + ch) {
      return;
    }
    Image img = null;
    if ((formatFlags & 536870912) != 0) {
      if (frameImages == null
          || frameImages[currentPalette] == null) {
        buildPaletteImages(currentPalette, 0, 0, 0);
      }
      g.drawRegion(
          frameImages[currentPalette][0],
          srcX[frame] & 0xFF,
          srcY[frame] & 0xFF,
          w, h, FLIP_TABLE[flag & 7],
          x, y, 0);
    } else if ((formatFlags & 16777216) != 0) {
      if (frameImages != null
          && frameImages[currentPalette] != null
          && !alphaOverride) {
        img = frameImages[currentPalette][frame];
      }
      if (img == null) {
        int[] pix = decodeFrame(frame);
        if (cacheImagesOnDraw) {
          img = Image.createRGBImage(pix, w, h, hasAlpha);
          if (frameImages == null) {
            frameImages = new Image[paletteCount][];
          }
          if (frameImages[currentPalette] == null) {
            frameImages[currentPalette] = new Image[frameCount];
          }
          frameImages[currentPalette][frame] = img;
        } else {
          int dw = w;
          int dh = h;
          int sx = 0;
          int sy = 0;
          if (x < 0) {
            dw += x;
            sx = -x;
            x = 0;
          }
          if (y < 0) {
            dh += y;
            sy = -y;
            y = 0;
          }
          // What lies past the clip's right and bottom edges is left out too: MicroEmulator's
          // drawRGB does not clip, and throws past the edge of the image drawn into.
          dw = Math.min(dw, g.getClipX() + g.getClipWidth() - x);
          dh = Math.min(dh, g.getClipY() + g.getClipHeight() - y);
          if (dw <= 0 || dh <= 0) {
            return;
          }
          if (flag != 0) {
            int[] transformed = new int[w * h];
            transformPixels(pix, transformed, w, h, flag);
            g.drawRGB(transformed, sy * w + sx, w,
                x, y, dw, dh, true);
            return;
          }
          if (gradientEnabled) {
            if (y + h < gradientTop) {
              int alpha = (gradientStartAlpha
                  >> gradientShift) & 255;
              int mask = alpha << 24;
              for (int i = 0; i < w * h; i++) {
                pix[i] = mask | (pix[i] & 16777215);
              }
            } else if (y > gradientBottom) {
              int alpha = (gradientEndAlpha
                  >> gradientShift) & 255;
              int mask = alpha << 24;
              for (int i = 0; i < w * h; i++) {
                pix[i] = mask | (pix[i] & 16777215);
              }
            } else {
              int top = y >= gradientTop
                  ? y : gradientTop;
              int bot = y + h
                  <= gradientBottom
                  ? y + h : gradientBottom;
              int i = 0;
              int alpha = (gradientStartAlpha
                  >> gradientShift) & 255;
              int mask = alpha << 24;
              int cnt = (top - y) * w;
              while (i < cnt) {
                pix[i] = mask | (pix[i++] & 16777215);
              }
              int col = gradientStartAlpha
                  + gradientStep
                  * (top - gradientTop);
              for (int j = top; j < bot; j++) {
                alpha = (col >> gradientShift) & 255;
                mask = alpha << 24;
                for (int k = 0; k < w; k++) {
                  pix[i] = mask | (pix[i++] & 16777215);
                }
                col += gradientStep;
              }
              alpha = (gradientEndAlpha >> gradientShift) & 255;
              mask = alpha << 24;
              while (i < w * h) {
                pix[i] = mask | (pix[i++] & 16777215);
              }
            }
          }
          g.drawRGB(pix, sy * w + sx, w,
              x, y, dw, dh, hasAlpha);
          return;
        }
      }
      g.drawRegion(img, 0, 0, w, h,
          FLIP_TABLE[flag & 7], x, y, 0);
    }
  }

  public final void drawTile(Graphics g, int frame, int x, int y, int flag) {
    g.drawRegion(frameImages[currentPalette][frame], 0, 0,
        cellWidth, cellHeight, FLIP_TABLE[flag & 7], x, y, 0);
  }

  public final void setAlpha(int alpha) {
    overrideAlphaMask = (alpha & 255) << 24;
  }

  public final void enableAlphaOverride() {
    alphaOverride = true;
  }

  public final void disableAlphaOverride() {
    alphaOverride = false;
  }

  public final void enableGradient(int top, int bottom,
      int startAlpha, int endAlpha) {
    gradientEnabled = true;
    setGradient(top, bottom, startAlpha, endAlpha);
  }

  public final void disableGradient() {
    gradientEnabled = false;
  }

  private void setGradient(int top, int bottom, int startAlpha, int endAlpha) {
    if (top < 0 || bottom < 0
        || startAlpha < 0 || endAlpha < 0) {
      return;
    }
    int tmp;
    if (top > bottom) {
      tmp = bottom;
      bottom = top;
      top = tmp;
      tmp = endAlpha;
      endAlpha = startAlpha;
      startAlpha = tmp;
    }
    gradientTop = top;
    gradientBottom = bottom;
    gradientStartAlpha = startAlpha << gradientShift;
    gradientEndAlpha = endAlpha << gradientShift;
    // A one-row gradient has no steps.
    if (bottom == top) { gradientStep = 0; return; }
    gradientStep = (gradientEndAlpha
        - gradientStartAlpha)
        / (gradientBottom - gradientTop);
  }

  public final int[] decodeFrame(int frameIndex) {
    if (pixelData == null || pixelOffsets == null) {
      return null;
    }
    int w = frameWidth[frameIndex] & 0xFF;
    int h = frameHeight[frameIndex] & 0xFF;
    byte[] src = pixelData;
    int p = pixelOffsets[frameIndex];
    int idx = 0;
    int np = w * h;
    int[] pixels = scratchPixels;
    int[] pal;
    if ((pal = palettes[currentPalette]) == null) {
      return null;
    }
    if (alphaOverride) {
      int[] newPal = new int[pal.length];
      System.arraycopy(pal, 0, newPal, 0, pal.length);
      for (int i = 0; i < pal.length; i++) {
        if (((newPal[i] >> 24) & 0xFF) != 0) {
          int mask = overrideAlphaMask;
          newPal[i] = mask | (newPal[i] & 16777215);
        }
      }
      pal = newPal;
    }
    if (compressionType == 25840) {
      // Low bits index the palette, high bits hold the extra run length.
      int shift = indexShift;
      int mask = indexMask;
      while (idx < np) {
        int b = src[p++] & 0xFF;
        int color = pal[b & mask];
        b >>= shift;
        while (b-- >= 0) {
          pixels[idx++] = color;
        }
      }
      return pixels;
    } else if (compressionType == 10225) {
      while (idx < np) {
        int b = src[p++] & 0xFF;
        if (b > 127) {
          int col = pal[src[p++] & 0xFF];
          b -= 128;
          while (b-- > 0) {
            pixels[idx++] = col;
          }
        } else {
          pixels[idx++] = pal[b];
        }
      }
      return pixels;
    } else if (compressionType == 22258) {
      while (idx < np) {
        int b = src[p++] & 0xFF;
        if (b > 127) {
          b -= 128;
          while (b-- > 0) {
            pixels[idx++] = pal[src[p++] & 0xFF];
          }
        } else {
          int col = pal[src[p++] & 0xFF];
          while (b-- > 0) {
            pixels[idx++] = col;
          }
        }
      }
      return pixels;
    } else if (compressionType == 5632) {
      while (idx < np) {
        pixels[idx++] = pal[(src[p] >> 4) & 15];
        pixels[idx++] = pal[src[p] & 15];
        p++;
      }
      return pixels;
    } else if (compressionType == 1024) {
      while (idx < np) {
        pixels[idx++] = pal[(src[p] >> 6) & 3];
        pixels[idx++] = pal[(src[p] >> 4) & 3];
        pixels[idx++] = pal[(src[p] >> 2) & 3];
        pixels[idx++] = pal[src[p] & 3];
        p++;
      }
      return pixels;
    } else if (compressionType == 512) {
      while (idx < np) {
        pixels[idx++] = pal[(src[p] >> 7) & 1];
        pixels[idx++] = pal[(src[p] >> 6) & 1];
        pixels[idx++] = pal[(src[p] >> 5) & 1];
        pixels[idx++] = pal[(src[p] >> 4) & 1];
        pixels[idx++] = pal[(src[p] >> 3) & 1];
        pixels[idx++] = pal[(src[p] >> 2) & 1];
        pixels[idx++] = pal[(src[p] >> 1) & 1];
        pixels[idx++] = pal[src[p] & 1];
        p++;
      }
      return pixels;
    } else if (compressionType == 22018) {
      while (idx < np) {
        pixels[idx++] = pal[src[p++] & 0xFF];
      }
      return pixels;
    }
    return pixels;
  }

  public final int getDefaultHeight() {
    return getFrameHeight(0);
  }

  public final void adjustSpacing(int offset) {
    pieceX[0] = (short) ((byte)(spacingOffset + offset));
  }

  public final short[] layoutText(String text, int maxW) {
    int slen = text.length();
    short currentLineWidth = 0;
    short pos = 1;
    short brkIdx = 0;
    short currentWordWidth = 0;
    int hasBreak = 0;
    for (int i = 0; i < slen; i++) {
      text.charAt(i);
    }
    char colorIdx = '\0';
    char curColor = '\0';
    for (int j = 0; j < slen; j++) {
      char ch = text.charAt(j);
      if (ch == ' ') {
        currentLineWidth += (frameWidth[0] & 0xFF) + pieceX[0];
        brkIdx = (short) j;
        currentWordWidth = 0;
        curColor = colorIdx;
        hasBreak = 1;
        if (currentLineWidth > maxW) {
          hasBreak = 0;
          int k = brkIdx;
          while (k >= 0 && text.charAt(k) == ' ') {
            k--;
            currentLineWidth -= (frameWidth[0] & 0xFF)
                + pieceX[0];
          }
          for (; brkIdx < slen
              && text.charAt(brkIdx) == ' '; brkIdx++) {
          }
          j = --brkIdx;
          layoutBuffer[pos++] =
              (short)(brkIdx + 1
                  | colorIdx << 12);
          layoutBuffer[pos++] = currentLineWidth;
          currentLineWidth = 0;
        }
      } else if (ch == '\n') {
        layoutBuffer[pos++] = (short) j;
        layoutBuffer[pos++] = currentLineWidth;
        currentLineWidth = 0;
        currentWordWidth = 0;
        colorIdx = '\0';
      } else {
        int gi;
        if (ch < ' ') {
          if (ch == '\u0001') {
            j++;
            colorIdx = text.charAt(j);
            continue;
          }
          if (ch != '\u0002') {
            continue;
          }
          j++;
          gi = text.charAt(j);
        } else if (ch <= '\u00ff') {
          gi = charMap[ch] & 0xFF;
        } else {
          if ((gi = "\u0411\u0413\u0414\u04163\u0418\u0419\u041b\u041f\u0423\u0424\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u0417\u042e\u042f\u0410\u0412\u0421\u0415\u041d\u041a\u041c\u041e\u0420\u0422\u0425\u0423?-\u042d\u0401\u011e\u0130\u015e\u010c\u011a\u0158\u0160\u0164\u010e\u010e\u00dd\u017d\u0147\u016e\u0106\u015a\u0143\u0179\u017b\u017b\u017b\u017b\u017b\u017b\u0104\u0118\u0141\u0141\u00ba"
              .indexOf(ch)) < 0) {
            continue;
          }
          gi += 86;
        }
        int advance = (frameBounds[(gi << 2) + 2] & 0xFF) + pieceX[0];
        currentWordWidth += advance;
        if ((currentLineWidth += advance) > maxW && hasBreak != 0) {
          hasBreak = 0;
          int k = brkIdx;
          while (k >= 0 && text.charAt(k) == ' ') {
            k--;
            currentLineWidth -= (frameWidth[0] & 0xFF)
                + pieceX[0];
          }
          layoutBuffer[pos++] =
              (short)(brkIdx + 1
                  | curColor << 12);
          layoutBuffer[pos++] =
              (short)(currentLineWidth - currentWordWidth);
          currentLineWidth = 0;
          j = brkIdx;
        }
      }
    }
    if (currentLineWidth != 0) {
      layoutBuffer[pos++] =
          (short)(slen | colorIdx << 12);
      layoutBuffer[pos++] = currentLineWidth;
    }
    layoutBuffer[0] = (short)(pos / 2);
    return layoutBuffer;
  }

  public final void drawLayout(Graphics g,
      String text, short[] layout,
      int x, int y, int startLine,
      int numLines, int flag) {
    g.getClipY();
    g.getClipHeight();
    int count = layout[0];
    int lineH = frameHeight[0] & 0xFF;
    if (numLines == -1) {
      numLines = count + 1;
    }
    int linespacing = lineGap + lineH;
    if ((flag & 32) != 0) {
      y -= linespacing * (count - 1);
    } else if ((flag & 2) != 0) {
      y -= (linespacing * (count - 1)) >> 1;
    }
    int k = 0;
    for (int i = startLine;
        i < count && k <= numLines - 1;
        i++, k++) {
      textStart = i > 0
          ? (layout[(i - 1) * 2 + 1]
              & 0xFFF) : 0;
      textEnd = layout[i * 2 + 1] & 0xFFF;
      if (textStart < text.length()
          && text.charAt(textStart) == '\n') {
        textStart++;
      }
      int tx = x;
      int ty = y + k * linespacing;
      if ((flag & 43) != 0) {
        if ((flag & 8) != 0) {
          tx -= layout[(i + 1) * 2];
        } else if ((flag & 1) != 0) {
          tx -= layout[(i + 1) * 2] >> 1;
        }
        if ((flag & 32) != 0) {
          ty -= frameHeight[0] & 0xFF;
        } else if ((flag & 2) != 0) {
          ty -= (frameHeight[0] & 0xFF) >> 1;
        }
      }
      int tmp = currentPalette;
      if (colorCodesEnabled && i > 0
          && (layout[(i - 1) * 2 + 1] >> 12) != 0) {
        paletteOverride =
            layout[(i - 1) * 2 + 1] >> 12;
      }
      drawText(g, text, tx, ty, 0);
      paletteOverride = -1;
      currentPalette = tmp;
    }
    textStart = -1;
    textEnd = -1;
  }

  public final void drawLayoutAlt(Graphics g,
      String text, short[] layout,
      int x, int y, int startLine,
      int numLines, int flag) {
    drawLayout(g, text, layout, x, y,
        startLine, numLines, flag);
  }

  public final void measureText(String text) {
    maxLineWidth = 0;
    totalHeight = frameHeight[0] & 0xFF;
    int lineW = 0;
    int start = textStart >= 0 ? textStart : 0;
    int end = textEnd >= 0 ? textEnd : text.length();
    for (int i = start; i < end; i++) {
      char ch = text.charAt(i);
      int gi;
      if (ch > 32) {
        if (ch <= '\u00ff') {
          gi = charMap[ch] & 0xFF;
        } else {
          if ((gi = "\u0411\u0413\u0414\u04163\u0418\u0419\u041b\u041f\u0423\u0424\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u0417\u042e\u042f\u0410\u0412\u0421\u0415\u041d\u041a\u041c\u041e\u0420\u0422\u0425\u0423?-\u042d\u0401\u011e\u0130\u015e\u010c\u011a\u0158\u0160\u0164\u010e\u010e\u00dd\u017d\u0147\u016e\u0106\u015a\u0143\u0179\u017b\u017b\u017b\u017b\u017b\u017b\u0104\u0118\u0141\u0141\u00ba"
              .indexOf(ch)) < 0) {
            continue;
          }
          gi += 86;
        }
        lineW += (frameBounds[(gi << 2) + 2] & 255) + pieceX[0];
      } else if (ch == 32) {
        lineW += (frameWidth[0] & 255) + pieceX[0];
      } else if (ch == 10) {
        if (lineW > maxLineWidth) {
          maxLineWidth = lineW;
        }
        lineW = 0;
        totalHeight += lineGap + (frameHeight[0] & 0xFF);
      } else if (ch < 32) {
        switch (ch) {
          case 1:
            i++;
            break;
          case 2:
            ch = text.charAt(++i);
            lineW += (frameBounds[(ch << 2) + 2] & 255) + pieceX[0];
            break;
        }
      }
    }
    if (lineW > maxLineWidth) {
      maxLineWidth = lineW;
    }
    if (maxLineWidth > 0) {
      maxLineWidth -= pieceX[0];
    }
  }

  public final void drawText(Graphics g,
      String text, int x, int y, int flag) {
    y -= pieceY[0];
    if ((flag & 43) != 0) {
      measureText(text);
      if ((flag & 8) != 0) {
        x -= maxLineWidth;
      } else if ((flag & 1) != 0) {
        x -= maxLineWidth >> 1;
      }
      if ((flag & 32) != 0) {
        y -= totalHeight;
      } else if ((flag & 2) != 0) {
        y -= totalHeight >> 1;
      }
    }
    int tx = x;
    int ty = y;
    int tmp = currentPalette;
    if (paletteOverride != -1) {
      currentPalette = paletteOverride;
    }
    int start = textStart >= 0 ? textStart : 0;
    int end = textEnd >= 0
        ? textEnd : text.length();
    for (int i = start; i < end; i++) {
      char ch = text.charAt(i);
      int gi;
      int advance = 0;
      if (ch > 32) {
        if (ch <= '\u00ff') {
          gi = charMap[ch] & 0xFF;
        } else {
          if ((gi = "\u0411\u0413\u0414\u04163\u0418\u0419\u041b\u041f\u0423\u0424\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u0417\u042e\u042f\u0410\u0412\u0421\u0415\u041d\u041a\u041c\u041e\u0420\u0422\u0425\u0423?-\u042d\u0401\u011e\u0130\u015e\u010c\u011a\u0158\u0160\u0164\u010e\u010e\u00dd\u017d\u0147\u016e\u0106\u015a\u0143\u0179\u017b\u017b\u017b\u017b\u017b\u017b\u0104\u0118\u0141\u0141\u00ba"
              .indexOf(ch)) < 0) {
            continue;
          }
          gi += 86;
        }
        drawFrame(g, gi, tx, ty, 0, 0, 0);
        advance = frameBounds[(gi << 2) + 2] & 255;
        tx += advance + pieceX[0];
      } else if (ch == 32) {
        tx += (frameWidth[0] & 255) + pieceX[0];
      } else if (ch == 10) {
        tx = x;
        ty += lineGap + (frameHeight[0] & 0xFF);
      } else if (ch < 32) {
        switch (ch) {
          case 1:
            ch = text.charAt(++i);
            if (colorCodesEnabled) {
              if (text.charAt(i) < paletteCount) {
                currentPalette = text.charAt(i);
              }
              if (text.charAt(i) == 32) {
                currentPalette = tmp;
              }
            }
            break;
          case 2:
            ch = text.charAt(++i);
            gi = ch;
            drawFrame(g, gi, tx, ty, 0, 0, 0);
            advance = frameBounds[(gi << 2) + 2] & 255;
            tx += advance + pieceX[0];
            break;
        }
      }
    }
    currentPalette = tmp;
  }

  public static int splitLines(String text,
      int start, int end, char delim, int[] out) {
    int cnt = 0;
    out[0] = start - 1;
    for (int i = start; i < end; i++) {
      if (text.charAt(i) == delim) {
        cnt++;
        out[cnt] = i;
      }
    }
    cnt++;
    out[cnt] = end;
    return cnt;
  }

  public final void drawStringAt(Graphics g,
      String text, int x, int y, int flag) {
    int end = text.length();
    drawMultiline(g, text, x, y, flag,
        0, end);
  }

  private void drawMultiline(Graphics g,
      String text, int x, int y, int flag,
      int start, int end) {
    int[] lines = new int[100];
    int n = splitLines(text, start, end, '\n',
        lines);
    int lineH = lineGap + (frameHeight[0] & 0xFF);
    if ((flag & 32) != 0) {
      y -= lineH * (n - 1);
    } else if ((flag & 2) != 0) {
      y -= (lineH * (n - 1)) >> 1;
    }
    for (int i = 0; i < n; i++) {
      textStart = lines[i] + 1;
      textEnd = lines[i + 1];
      drawText(g, text, x, y + i * lineH, flag);
    }
    textStart = -1;
    textEnd = -1;
  }

  public final void setPaletteIndex(int idx) {
    if (idx < paletteCount) {
      currentPalette = idx;
    }
  }

  private static void transformPixels(int[] src, int[] dst, int w, int h, int flag) {
    switch (flag & 7) {
      case 0:
        return;
      case 1:
        for (int row = 0; row < h; row++) {
          int srcOff = (row + 1) * w;
          for (int col = 0; col < w; col++) {
            dst[row * w + col] =
                src[--srcOff];
          }
        }
        return;
      case 2:
        int srcRow = h * w;
        for (int row = 0; row < h; row++) {
          srcRow -= w;
          System.arraycopy(src, srcRow,
              dst, row * w, w);
        }
        return;
      case 3:
        int sr = h * w;
        for (int row = 0; row < h; row++) {
          int srcOff = sr;
          for (int col = 0; col < w; col++) {
            dst[row * w + col] =
                src[--srcOff];
          }
          sr -= w;
        }
        return;
      default:
        return;
    }
  }

}

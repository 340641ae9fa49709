import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws into a 176x208 off-screen image and runs a single loop thread.
 * That thread drives three countdown timers and drains a queue of key presses. paint only copies
 * the finished buffer to the screen.
 */
public class MainCanvas extends FullCanvas
    implements Runnable
{
    private Class resClass;
    /**
     * All drawing goes through myPaint and Gc into this buffer. paint blits it, so nothing reaches
     * the display until a repaint.
     */
    private Image backImage = Image.createImage(176, 208);
    /**
     * Holds a saved copy of the buffer, made by storeBackground and redrawn by PrintBack.
     */
    private Image lackImage = Image.createImage(176, 208);
    private Graphics myPaint = backImage.getGraphics();
    private Graphics graphics = lackImage.getGraphics();
    private DirectGraphics Gc = DirectUtils.getDirectGraphics(myPaint);
    private int keyCode = 0;
    private int display_format = 0;
    private int fillcolor = 0;
    private int display_color = 0;
    /**
     * Per-channel timer state for channels 0 to 2. con is the period (negative means off), con0
     * the time left, and con1 zero means fire once.
     */
    private int[] con0 = new int[3];
    private int[] con = new int[3];
    private int[] con1 = new int[3];
    private boolean loading = true;
    private int loadSteps = 23;
    private int loadProgress = 0;
    private boolean paused = false;
    private int tail = 0;
    private int head = 0;
    /**
     * Ring buffer written by keyPressed at tail and read by run at head. One slot always stays
     * empty, so at most 19 keys wait.
     */
    private int[] keyQueue = new int[20];
    private int offsetX = 0;
    private int offsetY = 0;
    private int backX = 0;
    private int backY = 0;
    Sprite[] unSelpicset_images = new Sprite[1];
    Sprite[] unMainmenu_images = new Sprite[1];
    Sprite[] unBothmenu_images = new Sprite[7];
    Sprite[] unCitymenu_images = new Sprite[1];
    Sprite[] unActorSheep_images = new Sprite[15];
    Sprite[] unAllbutton_images = new Sprite[11];
    Sprite[] unNumber_images = new Sprite[5];
    Sprite[] unArrow_images = new Sprite[2];
    Sprite[] unblackmenu_images = new Sprite[2];
    Sprite[] unCheck_images = new Sprite[6];
    Sprite[] unAllbutton_colored_images = new Sprite[4];
    Sprite[] unAllcheck_images = new Sprite[14];
    Sprite[] unBking_images = new Sprite[14];
    Sprite[] unActorHeHead_images = new Sprite[2];
    Sprite[] unZhsLOGO_images = new Sprite[2];
    Sprite[] unIgamelogo_images = new Sprite[11];
    Sprite[] unIpclogo_images = new Sprite[7];
    Sprite[] unIhostlogo_images = new Sprite[1];
    Sprite[] unBird_images = new Sprite[5];
    Sprite[] unActorBalloon_sprites = new Sprite[7];
    Sprite[] unFont_fonts = new Sprite[1];
    Sprite[] unZK_Maps = new Sprite[130];
    Sprite[] unAllarrow_images = new Sprite[4];
    Sprite unloadingpage_image;
    int state = 0;
    int frameCount = 0;
    int textX = 0;
    int stateStep = 0;
    int[] unExtend_vars = new int[9];
    private static final byte[] LABEL_BYTES = {-27, -112, -90};

    //Load pack.dat
    private void loadResources()
    {
        byte stackData[] = new byte[4];
        byte data[] = new byte[2];
        InputStream is = resClass.getResourceAsStream("pack.dat");
        // pack.dat is read strictly in sequence. Every read below must match the order and count
        // of entries in the file, and a skipped or extra read shifts all later assets.
        loadSteps = 23;
        loadProgress = 0;
        int index = 0;

        // The first entry in the pack is discarded.
        while(index < 1)
        {
            index++;
            skip(is);
        }
        loadProgress = 1;
        index = 0;
        while(index < (unSelpicset_images.length))
        {
            unSelpicset_images[index] = read(is, stackData, data);
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 2;
        index = 0;
        while(index < (unMainmenu_images.length))
        {
            unMainmenu_images[index] = read(is, stackData, data);
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 3;
        index = 0;
        while(index < (unBothmenu_images.length))
        {
            unBothmenu_images[index] = read(is, stackData, data);
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 4;
        index = 0;
        while(index < (unCitymenu_images.length))
        {
            unCitymenu_images[index] = read(is, stackData, data);
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 5;
        // Raw bytes are kept for the entries that later blocks recolour. Indexes 0-8 fill source1,
        // 63-71 fill source2 and 108 fills source3; all other indexes read a ready sprite from the
        // stream.
        byte source1[][] = new byte[9][];
        byte source2[][] = new byte[9][];
        byte source3[] = null;
        index = 0;
        while(index < (unZK_Maps.length))
        {
            if((index >= 0) && (index <= 8))
            {
                source1[index] = readData(is, stackData, data);
                // Indexes 36-62, 81-107 and 129 take the final else below and read from the
                // stream. Recoloured indexes consume no stream data.
                unZK_Maps[index] = createImage(source1[index], data);
            } else
            {
                // recoloured copies reuse the source image of the same position in a block of nine
                int imageIndex = index % 9;

                if((index >= 9) && (index <= 17))
                {
                    byte temp_color1[][] = {
                        {-1, -1, -1},
                        {-128, -96, -128},
                        {0, -128, -128},
                        {-64, -64, -64},
                        {0, -96, -1}
                    };
                    byte temp_color2[][] = {
                        {0, -64, -1},
                        {0, -128, -1},
                        {0, 64, -1},
                        {0, -64, -1},
                        {0, -128, -1}
                    };
                    // The copy takes frame and speed from its source so both draw at the same
                    // offset. The byte cast keeps them exact only within -128..127.
                    unZK_Maps[index] = load(source1[imageIndex], new byte[] {
                        (byte)unZK_Maps[imageIndex].frame, (byte)unZK_Maps[imageIndex].speed
                    }, temp_color1, temp_color2);
                } else
                if((index >= 18) && (index <= 26))
                {
                    byte temp_color1[][] = {
                        {-1, -1, -1},
                        {-128, -96, -128},
                        {0, -128, -128},
                        {-64, -64, -64},
                        {0, -96, -1}
                    };
                    byte temp_color2[][] = {
                        {0, -32, -64},
                        {0, -103, -103},
                        {0, -128, -128},
                        {0, -64, 0},
                        {0, -103, -103}
                    };
                    unZK_Maps[index] = load(source1[imageIndex], new byte[] {
                        (byte)unZK_Maps[imageIndex].frame, (byte)unZK_Maps[imageIndex].speed
                    }, temp_color1, temp_color2);
                } else
                if((index >= 27) && (index <= 35))
                {
                    byte temp_color1[][] = {
                        {-1, -1, -1},
                        {-128, -96, -128},
                        {0, -128, -128},
                        {-64, -64, -64},
                        {0, -96, -1}
                    };
                    byte temp_color2[][] = {
                        {-1, -96, -128},
                        {-1, 64, 0},
                        {-64, 0, 0},
                        {-1, -96, -128},
                        {-1, 64, 0}
                    };
                    unZK_Maps[index] = load(source1[imageIndex], new byte[] {
                        (byte)unZK_Maps[imageIndex].frame, (byte)unZK_Maps[imageIndex].speed
                    }, temp_color1, temp_color2);
                } else
                if((index >= 63) && (index <= 71))
                {
                    source2[index - 63] = readData(is, stackData, data);
                    unZK_Maps[index] = createImage(source2[index - 63], data);
                } else
                {
                    byte temp_color1[][];
                    byte temp_color2[][];
                    // This block recolours source2, and its frame and speed come from 63 +
                    // imageIndex. Example: index 75 gives imageIndex 3, so it copies entry 66.
                    if((index >= 72) && (index <= 80))
                    {
                        temp_color1 = (new byte[][] {
                            {-1, -1, -1},
                            {0, -96, -128},
                            {-128, -64, -128},
                            {-128, -96, -128},
                            {0, 64, -128},
                            {-128, -1, -1},
                            {0, -64, -1},
                            {0, -128, -64}
                        });
                        temp_color2 = (new byte[][] {
                            {-1, -96, -128},
                            {-1, -32, -64},
                            {-1, 64, 0},
                            {-64, 0, 0},
                            {77, 77, 77},
                            {-25, -25, -25},
                            {-1, -1, -1},
                            {-67, -67, -67}
                        });
                        unZK_Maps[index] = load(source2[imageIndex], new byte[] {
                            (byte)unZK_Maps[63 + imageIndex].frame, (byte)unZK_Maps[63 + imageIndex].speed
                        }, temp_color1, temp_color2);
                    } else
                    if(index == 108)
                    {
                        source3 = readData(is, stackData, data);
                        unZK_Maps[index] = createImage(source3, data);
                    } else
                    if((index >= 109) && (index <= 128))
                    {
                        temp_color1 = (new byte[][] {
                            {0, -16, -1},
                            {0, -64, -1},
                            {0, -96, -1},
                            {0, -128, -64},
                            {-1, -128, 0},
                            {-1, -64, 0},
                            {0, -64, 0},
                            {0, -64, 0}
                        });
                        temp_color2 = (new byte[][] {
                            {-1, -1, 0},
                            {-1, -64, 0},
                            {-1, -128, 0},
                            {-1, 0, 0},
                            {-1, 0, 0},
                            {-1, -128, 0},
                            {0, -16, -1},
                            {0, -128, -64}
                        });
                        // Only multiples of three are recoloured, starting at 111. The other
                        // indexes get a copy of entry 108 with empty colour tables.
                        if(index % 3 == 0)
                            unZK_Maps[index] = load(source3, new byte[] {
                                (byte)unZK_Maps[108].frame, (byte)unZK_Maps[108].speed
                            }, temp_color1, temp_color2);
                        else
                            unZK_Maps[index] = load(source3, new byte[] {
                                (byte)unZK_Maps[108].frame, (byte)unZK_Maps[108].speed
                            }, new byte[0][], new byte[0][]);
                    } else
                    {
                        unZK_Maps[index] = read(is, stackData, data);
                    }
                }
            }
            index++;
        }

        ((Canvas) this).repaint();
        loadProgress = 6;
        index = 0;
        while(index < (unActorSheep_images.length))
        {
            unActorSheep_images[index] = read(is, stackData, data);
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 7;
        index = 0;
        while(index < (unAllbutton_images.length))
        {
            unAllbutton_images[index] = read(is, stackData, data);
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 8;
        index = 0;
        while(index < (unNumber_images.length))
        {
            unNumber_images[index] = read(is, stackData, data);
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 9;
        index = 0;
        while(index < (unArrow_images.length))
        {
            unArrow_images[index] = read(is, stackData, data);
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 10;
        index = 0;
        while(index < (unblackmenu_images.length))
        {
            unblackmenu_images[index] = read(is, stackData, data);
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 11;
        index = 0;
        while(index < (unCheck_images.length))
        {
            unCheck_images[index] = read(is, stackData, data);
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 12;
        index = 0;
        while(index < (unAllbutton_colored_images.length))
        {
            unAllbutton_colored_images[index] = read(is, stackData, data);
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 13;

        // Entries 8-11 are never read and stay null, and the stream position moves only for the
        // entries that are read.
        for(int i = 0; i < (unAllcheck_images.length); i++)
        {
            switch(i)
            {
            case 8:
            case 9:
            case 10:
            case 11:
                break;
            default:
                unAllcheck_images[i] = read(is, stackData, data);
                break;
            }
        }
        ((Canvas) this).repaint();
        loadProgress = 14;
        index = 0;
        while(index < (unAllarrow_images.length))
        {
            unAllarrow_images[index] = read(is, stackData, data);
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 15;
        index = 0;
        while(index < (unBking_images.length))
        {
            // Only 9, 11 and 13 come from the pack; the rest of this array stays null.
            switch(index)
            {
            case 9:
            case 11:
            case 13:
                unBking_images[index] = read(is, stackData, data);
                break;
            default:
                break;
            }
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 16;
        index = 0;
        while(index < (unActorHeHead_images.length))
        {
            unActorHeHead_images[index] = read(is, stackData, data);
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 17;
        index = 0;
        while(index < (unZhsLOGO_images.length))
        {
            unZhsLOGO_images[index] = read(is, stackData, data);
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 18;
        index = 0;
        while(index < (unIgamelogo_images.length))
        {
            unIgamelogo_images[index] = read(is, stackData, data);
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 19;
        index = 0;
        while(index < (unIpclogo_images.length))
        {
            unIpclogo_images[index] = read(is, stackData, data);
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 20;
        index = 0;
        while(index < (unIhostlogo_images.length))
        {
            unIhostlogo_images[index] = read(is, stackData, data);
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 21;
        index = 0;
        while(index < (unBird_images.length))
        {
            switch(index)
            {
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
                break;
            default:
                unBird_images[index] = read(is, stackData, data);
                break;
            }
            index++;
        }
        ((Canvas) this).repaint();
        loadProgress = 22;
        index = 0;
        while(index < (unActorBalloon_sprites.length))
        {
            unActorBalloon_sprites[index] = read(is, stackData, data);
            index++;
        }
        ((Canvas) this).repaint();
        // Font loading does not advance loadProgress, so the count ends at 23, equal to loadSteps.
        index = 0;
        while(index < (unFont_fonts.length))
        {
            unFont_fonts[index] = read(is, stackData, data);
            index++;
        }
        loadProgress = 23;
        ((Canvas) this).repaint();
        unloadingpage_image = read(is, stackData, data);
        ((Canvas) this).repaint();
    }

    public void run()
    {
        int cTime = 0;
        int nTime = 0;
        long nowTimer = System.currentTimeMillis();
        long oldTimer;
        // While paused, neither timers nor keys are handled, and nowTimer is not refreshed. The
        // first check after resuming therefore sees the whole pause as elapsed.
        do
        {
            if(!paused)
            {
                oldTimer = System.currentTimeMillis();
                // cTime is the wait until the earliest channel is due. Each pass subtracts that
                // planned wait (nTime) rather than the measured time. Example: periods 50 and 120
                // give a wait of 50, leaving the second channel at 70.
                if(cTime < (oldTimer - nowTimer))
                {
                    nowTimer = oldTimer;
                    // 10000 marks "no channel pending". If nothing lowers it, the loop polls again
                    // after 100 ms.
                    cTime = 10000;
                    for(int i = 0; i < 3; i++)
                    {
                        if(con[i] < 0)
                            continue;
                        con0[i] -= nTime;
                        if(con0[i] <= 0)
                        {
                            // A one-shot channel is switched off before go runs, so go can re-arm
                            // it through setTimer.
                            if(con1[i] == 0)
                                con[i] = -1;
                            // go learns which channel fired through keyCode, holding 0 to 2 here.
                            keyCode = i;
                            go();
                            // The reload reads con after go, so a period that go changes takes
                            // effect on this firing.
                            if(con[i] > 0)
                            {
                                con0[i] = con[i];
                                if(con0[i] < cTime)
                                    cTime = con0[i];
                            }
                        } else
                        if(con0[i] < cTime)
                            cTime = con0[i];
                    }
                    if(cTime >= 10000)
                        cTime = 100;
                    nTime = cTime;
                }
                while(tail != head)
                {
                    keyCode = keyQueue[head++];
                    processKey();
                    // head wraps only after reading, so it indexes slot 19 before returning to 0.
                    if(head >= 20)
                        head = 0;
                }
                try
                {
                    Thread.yield();
                }
                catch(Exception exception) { }
            }
        } while(true);
    }

    /**
     * Only channel 0 is set here. Passing Con1 as 0 makes it fire once and then disable itself.
     */
    private void setTimer(int con2, int Con1)
    {
        con[0] = con2;
        con0[0] = con2;
        con1[0] = Con1;
    }
    //Paint Here
    protected void paint(Graphics graphics1)
    {
        // While loading is true, this paint draws nothing.
        if(loading)
            return;
        graphics1.translate(offsetX, offsetY);
        graphics1.setColor(0);
        // The fill covers 10 px beyond each screen edge, so a frame shifted by offsetX/offsetY up
        // to 10 px shows black instead of stale pixels.
        graphics1.fillRect(-10, -10, 196, 228);
        // Anchor 20 is TOP|LEFT.
        graphics1.drawImage(backImage, 0, 0, 20);
        graphics1.translate(0, 0);

        if(state == 16 && unExtend_vars[6] == 10)
        {
            // One more character appears every 4 frames. Example: frameCount 9 shows 2 characters,
            // and the count is capped at the string length so substring stays in range.
            int k = Math.min(frameCount / 4, "\u5267  \u7ec8".length());
            graphics1.setColor(0xffffff);
            // Anchor 68 is BASELINE|LEFT.
            graphics1.drawString("\u5267  \u7ec8".substring(0, k), textX - 18, 180, 68);
        }
    }

    /**
     * keyCode is set at once, but processKey sees the key only when run dequeues it.
     */
    protected void keyPressed(int v)
    {
        keyCode = v;
        int k = tail++;
        if(tail >= 20)
            tail = 0;
        // If advancing tail would reach head the queue is full, so tail is put back and the key is
        // dropped.
        if(tail == head)
            tail = k;
        else
            keyQueue[k] = v;
    }

    private void refreshScreen()
    {
        ((Canvas) this).repaint();
        ((Canvas) this).serviceRepaints();
        offsetX = 0;
        offsetY = 0;
    }

    private void storeBackground()
    {
        backX = 0;
        backY = 0;
        // Saves the current buffer into lackImage. The backX/backY reset means a later PrintBack
        // redraws it unshifted unless shiftWindow moves it.
        graphics.drawImage(backImage, 0, 0, 20);
    }

    private void PrintBack()
    {
        myPaint.translate(backX, backY);
        myPaint.drawImage(lackImage, 0, 0, 20);
        myPaint.translate(0, 0);
    }

    private void clear(int v)
    {
        int oldcolor = myPaint.getColor();
        myPaint.setColor(v);
        myPaint.fillRect(0, 0, 176, 208);
        myPaint.setColor(oldcolor);
    }
    //is drawString
    private void string(int handleX, int handleY, byte sTrort[])
    {
        int var_off = 0;
        int Ait;
        if((Ait = myPaint.getColor()) != fillcolor)
            setColor(fillcolor);
        // k is passed as the byte count to the UTF-8 decode below.
        int k = cStringLength(sTrort);

        // Format 1 moves the text left by 3 px per unit of k, and format 2 by 6 px. Example: k =
        // 10 moves it 30 or 60 px.
        switch(display_format)
        {
        case 1:
            handleX -= k * 3;
            break;

        case 2:
            handleX -= k * 6;
            break;

        default:
            break;
        }
        try
        {
            myPaint.drawString(new String(sTrort, var_off, k, "UTF-8"), handleX, handleY, 20);
        }
        catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        // The pen colour in effect before the call is restored, so text colour never leaks into
        // later drawing.
        myPaint.setColor(Ait);
    }

    /**
     * Corners are inclusive and may come in either order. Example: (5,3)-(2,3) fills 4x1 pixels
     * from (2,3).
     */
    private void fillRect(int x1, int y1, int x2, int y2)
    {
        if(x1 > x2)
        {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        if(y1 > y2)
        {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        myPaint.fillRect(x1, y1, ((x2 - x1) + 1), ((y2 - y1) + 1));
    }

    private void drawRect(int x1, int y1, int x2, int y2)
    {
        if(x1 > x2)
        {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        if(y1 > y2)
        {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        // MIDP drawRect already covers width + 1 pixels, so the outline spans the same inclusive
        // corners as fillRect.
        myPaint.drawRect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Vertical line at xFrom.
     */
    private void line(int xFrom, int yFrom, int yTo)
    {
        myPaint.drawLine(xFrom, yFrom, xFrom, yTo);
    }

    /**
     * Horizontal line at yFrom.
     */
    private void line0(int xFrom, int xTo, int yFrom)
    {
        myPaint.drawLine(xFrom, yFrom, xTo, yFrom);
    }

    private void line1(int xFrom, int yFrom, int xTo, int yTo)
    {
        myPaint.drawLine(xFrom, yFrom, xTo, yTo);
    }

    /**
     * v == 0 moves the whole frame at the next paint, reset by refreshScreen. Any other v moves
     * where PrintBack draws the saved background.
     */
    private void shiftWindow(int v, int X, int Y)
    {
        if(v == 0)
        {
            offsetX = X;
            offsetY = Y;
        } else
        {
            backX = X;
            backY = Y;
        }
    }

    private void fillRoundRect(int x1, int y1, int x2, int y2, int h)
    {
        if(x1 > x2)
        {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        if(y1 > y2)
        {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        myPaint.fillRoundRect(x1, y1, ((x2 - x1) + 1), ((y2 - y1) + 1), h, h);
    }

    private void drawRoundRect(int x1, int y1, int x2, int y2, int h)
    {
        if(x1 > x2)
        {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        if(y1 > y2)
        {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        myPaint.drawRoundRect(x1, y1, x2 - x1, y2 - y1, h, h);
    }

    private void timer(int timer[])
    {
        long l1 = System.currentTimeMillis();
        timer[0] = (int)(l1 / 360000L);
        l1 %= 360000L;
        timer[1] = (int)(l1 / 60000L);
        l1 %= 60000L;
        timer[2] = (int)(l1 / 1000L);
        l1 %= 1000L;
        timer[0] = (int)l1;
    }

    private void setFillColor(int v)
    {
        // v is an index into palette, not a colour.
        display_color = palette[v];
        setColor(display_color);
    }

    private void setColor(int Color)
    {
        myPaint.setColor(Color);
    }

    private void setTextAlign(int v)
    {
        display_format = v;
    }

    private void setPenAndAlign(int v, int colorIndex, int l, int v1)
    {
        // Sets the colour and alignment that string uses; v and l are not read.
        fillcolor = palette[colorIndex];
        display_format = v1;
    }

    private void setPenColor(int v, int l)
    {
        fillcolor = palette[v];
    }

    private void setClip(int xFrom, int yFrom, int xTo, int yTo)
    {
        // Inclusive corners: (0,0)-(9,9) gives a 10x10 clip.
        myPaint.setClip(xFrom, yFrom, (xTo - xFrom) + 1, (yTo - yFrom) + 1);
    }

    private void cancelClip()
    {
        myPaint.setClip(0, 0, 176, 208);
    }

    /**
     * objY is the horizontal coordinate and objX the vertical one. frame and speed are subtracted
     * as the sprite's anchor. Example: (100,50) with frame 8 and speed 12 draws at 92,38.
     */
    private void drawZimg(int objY, int objX, Sprite obj)
    {
        myPaint.drawImage(obj.image, objY - obj.frame, objX - obj.speed, 0);
    }

    // 0 draws as is, -1 and any other value draw a mirrored image
    private void displayImage(int objY, int objX, Sprite obj, int objAnimID)
    {
        switch(objAnimID)
        {
        case 0: // '\0'
            myPaint.drawImage(obj.image, objY - obj.frame, objX - obj.speed, 0);
            break;

        case -1:
            // 16384 is DirectGraphics.FLIP_VERTICAL, so the image is flipped top to bottom with
            // the same anchor as case 0.
            Gc.drawImage(obj.image, objY - obj.frame, objX - obj.speed, 0,
                       16384);
            break;

        default:
            // 8192 is DirectGraphics.FLIP_HORIZONTAL. The x anchor is mirrored so the same point
            // stays fixed. Example: width 20, frame 5 and objY 100 draw from x 85.
            Gc.drawImage(obj.image, ((objY - obj.image.getWidth()) + obj.frame), objX - obj.speed,
                       0, 8192);
            break;
        }
    }
}

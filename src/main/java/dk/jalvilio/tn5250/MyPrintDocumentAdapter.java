/*
 * Prints the terminal screen held in a tnvid as a one-page PDF. onLayout builds a
 * PrintedPdfDocument for the current print attributes and reports one page. onWrite then draws
 * that page, writes the document to the destination and closes it. onLayout must run before each
 * onWrite, because onWrite uses the document onLayout made and leaves the field null afterwards.
 * drawPage picks the largest monospace text size at which the whole screen grid fits inside
 * 54-unit margins. It then draws each cell, hiding non-display cells and underlining underscored
 * ones.
 */
package dk.jalvilio.tn5250;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

class MyPrintDocumentAdapter extends PrintDocumentAdapter
{
    /**
     * Created in onLayout and used up in onWrite. It is null after a cancel or a finished write.
     */
    PrintedPdfDocument mPdfDocument;
    tnvid vram;
    Activity activity;





    public MyPrintDocumentAdapter(Activity activity, tnvid vram)
    {
        this.activity=activity;
        this.vram=vram;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle metadata)
    {
        // A fresh document is built on every layout so the page size follows the newest print
        // attributes; the one before it is closed.
        if (mPdfDocument != null)
            mPdfDocument.close();
        mPdfDocument = new PrintedPdfDocument(activity, newAttributes);

        // The document is already built at this point, so a cancel closes it and clears the field
        // before reporting.
        if (cancellationSignal.isCanceled())
        {
            Log.e("TN5250","cancel");
            mPdfDocument.close();
            mPdfDocument = null;
            callback.onLayoutCancelled();
            return;
        }
        int pages = 1;
        PrintDocumentInfo info = new PrintDocumentInfo.Builder("print_output.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pages)
                .build();
        // true tells the framework that the layout changed, so it asks for the content to be
        // written again.
        callback.onLayoutFinished(info, true);
        Log.e("TN5250","onLayout A");
    }

    @Override
    public void onWrite(final PageRange[] pages,
                        final ParcelFileDescriptor destination,
                        final CancellationSignal cancellationSignal,
                        final WriteResultCallback callback)
    {
        Log.e("TN5250","onWrite");
        // PrintedPdfDocument sizes its pages to match the current printer
        // configuration; the screen is printed on a single page.
        PdfDocument.Page page = mPdfDocument.startPage(1);

        // On cancel the started page is never finished; the whole document is closed instead.
        if (cancellationSignal.isCanceled())
        {
            callback.onWriteCancelled();
            mPdfDocument.close();
            mPdfDocument = null;
            return;
        }

        // draw page
        drawPage(page);
        // finish page
        mPdfDocument.finishPage(page);

        try
        {
            mPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        }
        catch (IOException e)
        {
            Log.e("TN5250","onWrite A");
            callback.onWriteFailed(e.toString());
            return;
        }
        finally
        {
            // Runs on both success and failure, so any later write needs a new onLayout.
            mPdfDocument.close();
            mPdfDocument = null;
        }
        callback.onWriteFinished(pages);
        Log.e("TN5250","onWrite B");

    }

    private void drawPage(PdfDocument.Page page)
    {
        Canvas canvas = page.getCanvas();
        PdfDocument.PageInfo info = page.getInfo();
        int w = info.getPageWidth();
        int h = info.getPageHeight();


        // Stores the page orientation in the shared myconfig, judged only by whether the page is
        // wider than tall.
        if (w>h) myconfig.print_landscape = true; else myconfig.print_landscape = false;


        Log.e("TN5250","drawPage w = "+w+" h "+h);


        // draw text
        Paint p = new Paint();
        p.setTextAlign(Paint.Align.LEFT);
        p.setAntiAlias(true);
        p.setTypeface(Typeface.MONOSPACE);
        p.setFakeBoldText(true);

        // The search starts at size 4 and grows by 1 until the grid plus 108 units of margin no
        // longer fits, then steps back one size. For example, with vram.WIDTH of 80 and glyphs 7
        // units wide, 560 + 108 = 668 exceeds a 595-unit page, so the previous size is used. If
        // size 4 already fails, size 3 is used without being checked.
        int t = 4; // text size
        boolean found=false;
        while (!found)
        {
            p.setTextSize(t);


            float[] widths = new float[1];
            p.getTextWidths("W", widths);
            int letter_width = (int)Math.ceil(widths[0]);

            Rect bounds = new Rect( );
            // The height is measured over the first 10 characters of the sample, which mix tall
            // and descending glyphs. Two units of line spacing are added.
            p.getTextBounds("Wq!^,.0=}]QQQQ", 0, 10, bounds);


            int letter_height = bounds.height()+2;

            boolean can_write=true;
            if (letter_width*vram.WIDTH + 54 + 54 > w) can_write=false;
            if (letter_height*vram.HEIGHT + 54 + 54> h) can_write=false;

            if (!can_write) //> this size does not fit, go back to the previous one
            {
                found=true;
                t--;
                continue;
            }
            t++; // test t+1 next loop


        }

        p.setTextSize(t);
        Paint.FontMetrics fm = p.getFontMetrics();

        float[] widths = new float[1];
        p.getTextWidths("W", widths);
        int letter_width = (int)Math.ceil(widths[0]);

        Rect bounds = new Rect( );
        p.getTextBounds("Wq!^,.0=}]QQQQ", 0, 10, bounds);


        int letter_height = bounds.height()+2;
        int descent = (int) fm.descent;

        // Indexed from 1 to WIDTH to match the read_line positions; index 0 is unused.
        char[] chars = new char[vram.WIDTH+1];

        int attr, a;
        for (int y=1;y<=vram.HEIGHT;y++)
        {
            int [] line = vram.read_line(y);
            for (int x=1;x<=vram.WIDTH;x++)
            {
                a = line[x];
                // The low 16 bits of a cell hold the character; higher bits carry attributes such
                // as NONDISPLAY and UNDERSCORE.
                chars[x] = (char)(a & 0xffff);
                if (chars[x] == 128) chars[x] = (char)8364;

            }

            for (int x=1;x<=vram.WIDTH;x++)
            {

                a = line[x];


                // The colour is reset for every cell, so a white non-display cell does not carry
                // over to the next one.
                p.setColor(Color.BLACK); // default color
                // Non-display cells are drawn in white, so they do not show on white
                // paper.
                attr  = a & vram.NONDISPLAY; if (attr == vram.NONDISPLAY) p.setColor(Color.WHITE);


                // The baseline sits descent units above the bottom of row y. Column 1 starts at
                // the 54-unit left margin.
                canvas.drawText(chars, x, 1, 54 + ((x - 1) * letter_width), 54 - descent + y * letter_height, p);


                // underline ?
                attr  = a & vram.UNDERSCORE;
                if (attr == vram.UNDERSCORE)
                {
                    float x2 = 54 + ((x - 1) * letter_width);
                    // The underline runs one unit above the row's bottom edge, across the cell's
                    // full width. It uses the current paint, so a non-display cell's underline is
                    // white as well.
                    float y2 = 53 + y * letter_height;
                    float x3 = 54 + (x * letter_width);
                    canvas.drawLine(x2, y2, x3, y2, p);
                }

            }

        }



    }

}  // class

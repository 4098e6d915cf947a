/*
 * Shows one post as a card and can write that card to a PNG file. newInstance packs eight fields
 * into one string array in the arguments, and arg reads them back by index, so the two orders must
 * change together. onCreateView fills the text views and queues a Volley image request through
 * AppController; its callback sets the bitmap later. saveImage and shareImage both go through
 * writeImage, which draws the live view.
 */
package com.dorvabex.breakingbites;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.dorvabex.breakingbites.app.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** One page of the pager: a news card with the fields of one post. */
public class ImageDetailFragment extends Fragment {

    public static ImageDetailFragment newInstance(int position, String name, String category,
            String image, String url, String description, String descriptionLarge,
            String timestamp, String sourceName) {
        Bundle args = new Bundle();
        // Indexes read by arg: 0 name, 1 category, 2 image, 3 url, 4 description, 5
        // descriptionLarge, 6 timestamp, 7 sourceName.
        args.putStringArray("post", new String[] {name, category, image, url, description,
                descriptionLarge, timestamp, sourceName});
        ImageDetailFragment f = new ImageDetailFragment();
        f.setArguments(args);
        return f;
    }

    /** The post's fields, in the order of newInstance, with "" for a field that is missing. */
    private String arg(int field) {
        String value = getArguments().getStringArray("post")[field];
        return value == null ? "" : value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The meta line joins category, sourceName and timestamp with pipes. Title and description
        // pass through Html.fromHtml, so feed markup is rendered.
        View v = inflater.inflate(R.layout.image_detail_frag, container, false);
        ((TextView) v.findViewById(R.id.title)).setText(Html.fromHtml(arg(0)));
        ((TextView) v.findViewById(R.id.meta)).setText(arg(1) + " | " + arg(7) + " | " + arg(6));
        ((TextView) v.findViewById(R.id.description)).setText(Html.fromHtml(arg(4) + arg(5)));
        ((TextView) v.findViewById(R.id.source)).setText(arg(3));

        final ImageView imageView = v.findViewById(R.id.image);
        // A null link also reads as empty here, so both skip the request.
        if (!arg(2).isEmpty()) {
            // A width and height of 0 ask Volley not to scale the image, and RGB_565 takes two
            // bytes a pixel.
            AppController.getInstance().addToRequestQueue(new ImageRequest(arg(2),
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }, 0, 0, Bitmap.Config.RGB_565, null));
        }
        return v;
    }

    /** Draws this card into a PNG named after the article, in the app's pictures folder. */
    private File writeImage() {
        View v = getView();
        // createBitmap throws for a width or height of 0, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // Each run of characters other than ASCII letters and digits becomes one underscore: the
        // title News 2 gives News_2.png, and saving the same title again overwrites that file.
        File file = new File(dir, arg(0).replaceAll("[^A-Za-z0-9]+", "_") + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // The exception is unchecked, so saveImage and shareImage need no throws clause.
            throw new IllegalStateException("Image not written: " + file, e);
        }
        return file;
    }

    public void saveImage() {
        String path = writeImage().getPath();
        Toast.makeText(getContext(), getString(R.string.saved_to, path), Toast.LENGTH_SHORT).show();
    }

    public void shareImage() {
        Context context = getContext();
        // getUriForFile throws unless a FileProvider registered under this authority covers the
        // pictures folder.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", writeImage());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(arg(0)) + "\n" + arg(3));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }
}

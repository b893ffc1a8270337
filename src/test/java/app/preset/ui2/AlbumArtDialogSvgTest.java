package app.preset.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.ui.ListScreens;

import com.solrovia.garrabex.ViewIds;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The save-preset dialog draws its album art through Glide with the app's SVG decoder, transcoder
 * and listener; art that is no SVG goes to the bitmap loader instead.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumArtDialogSvgTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void svgArtIsDrawnAsPictureAndOtherArtFallsBack() throws Exception {
        File svg = folder.newFile("art.svg");
        Files.write(svg.toPath(), "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"40\"><rect width=\"40\" height=\"40\" fill=\"#c00\"/></svg>".getBytes());
        ImageView art = albumArt(Uri.fromFile(svg).toString());
        assertTrue(ListScreens.waitFor(() -> art.getDrawable() instanceof PictureDrawable));
        assertEquals(View.LAYER_TYPE_SOFTWARE, art.getLayerType());

        File text = folder.newFile("art.txt");
        Files.write(text.toPath(), "no image".getBytes());
        String url = Uri.fromFile(text).toString();
        ImageView other = albumArt(url);
        assertTrue(ListScreens.waitFor(() -> url.equals(other.getTag())));
        assertEquals(View.LAYER_TYPE_NONE, other.getLayerType());
    }

    private static ImageView albumArt(String url) {
        AlbumArtDialogFragment dialog = new AlbumArtDialogFragment();
        Bundle args = new Bundle();
        args.putString("album_art_url_string", url);
        dialog.setArguments(args);
        ListScreens.show(dialog);
        return dialog.getView().findViewById(ViewIds.albumArt);
    }
}

/*
 * Loads four typefaces from the assets fonts folder into static fields and hands them out for text
 * views. init must run before the getters, which otherwise return null.
 */
package uk.co.ee.soldatia.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontsManager {

    private static final String FONTS_PATH = "fonts/";

    private static Typeface sLobster1_4;

    private static Typeface sLeagueGothicRegular;

    private static Typeface sMontserratRegular;

    private static Typeface sMontserratBold;

    /**
     * Each createFromAsset call reads its file by exact name, including the space in the Lobster
     * one; calling init again replaces the cached typefaces.
     */
    public static void init(Context context) {
        AssetManager assets = context.getAssets();
        sLobster1_4 = Typeface.createFromAsset(assets, FONTS_PATH + "Lobster 1.4.otf");
        sLeagueGothicRegular = Typeface.createFromAsset(assets, FONTS_PATH + "LeagueGothic-Regular.otf");
        sMontserratRegular = Typeface.createFromAsset(assets, FONTS_PATH + "Montserrat-Regular.ttf");
        sMontserratBold = Typeface.createFromAsset(assets, FONTS_PATH + "Montserrat-Bold.ttf");
    }

    /**
     * A null view or font is skipped, so applying a getter's result before init does nothing.
     */
    public static void setFont(TextView tv, Typeface font) {
        if (tv != null && font != null) {
            tv.setTypeface(font);
        }
    }

    public static Typeface getLobster1_4() {
        return sLobster1_4;
    }

    public static Typeface getLeagueGothicRegular() {
        return sLeagueGothicRegular;
    }

    public static Typeface getMontserratRegular() {
        return sMontserratRegular;
    }

    public static Typeface getMontserratBold() {
        return sMontserratBold;
    }

}

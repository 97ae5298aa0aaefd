package android.app.wallpaper;

/**
 * An empty placeholder of an SDK 36 class that Robolectric 4.18.1's wallpaper shadow names and
 * the SDK 35 jar lacks; without it, attaching a wallpaper engine fails.
 */
public class WallpaperDescription {
}

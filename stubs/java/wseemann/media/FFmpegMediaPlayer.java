/* Stand-in for FFmpegMediaPlayer, whose native player cannot load on a JVM: Android's MediaPlayer. */
package wseemann.media;

public class FFmpegMediaPlayer extends android.media.MediaPlayer {
}

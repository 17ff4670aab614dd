// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.layout;

public class VideoSizeCalculator {
    public void calculate() {}
    public VideoSizeCalculator.Params getParams() { return null; }
    public void setListener(VideoSizeCalculator.Listener a0) {}
    public interface Listener {
        void onResult(int a0, int a1);
    }
    public static class Params {
        public void setRotated(boolean a0) {}
        public void setShowSize(int a0, int a1) {}
        public void setVideoType(VideoSizeCalculator.Params.VideoType a0) {}
        public enum VideoType {
            Ratio16X9, Ratio3X2, Ratio3X2_IN16X9, Ratio4X3, Ratio4X3_IN16X9;
        }
    }
}

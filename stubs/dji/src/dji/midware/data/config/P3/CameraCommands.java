// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.config.P3;

public class CameraCommands {
    public enum SettingKey {
        SetContrast, SetDigitalFilter, SetSaturation, SetSharpe;
        public byte cmdId() { return 0; }
    }
}

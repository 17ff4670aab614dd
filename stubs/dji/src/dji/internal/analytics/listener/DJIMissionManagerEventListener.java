// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.analytics.listener;

import dji.common.error.DJIError;
import dji.sdk.missionmanager.DJIMission;

public class DJIMissionManagerEventListener {
    public void missionManagerDidBeginDownloadingMission(DJIMission a0) {}
    public void missionManagerDidBeginPreparingMission(DJIMission a0) {}
    public void missionManagerDidFinishMission(DJIError a0) {}
    public void missionManagerDidPauseMission(DJIMission a0) {}
    public void missionManagerDidPrepareMission(DJIMission a0) {}
    public void missionManagerDidProgressUpdate(DJIMission.DJIMissionProgressStatus a0) {}
    public void missionManagerDidResumeMission(DJIMission a0) {}
    public void missionManagerDidStartMission(DJIMission a0) {}
    public void missionManagerDidStopMission(DJIMission a0) {}
}

/*
 * Handles taps on the OVX options dialog by turning the tapped item's index into a call action.
 * Each tap first reads the host app's label, version name and version code through the package
 * manager. It then picks one of two menus by the static OVXView.callInProgress flag: an idle menu
 * (indices 0–3: call, chat, about, settings) and an in-call menu (0–7: end call, speaker, camera,
 * layout, audio output, chat, video mute, about). When the inCall flag given at construction is
 * false, a tap only dismisses the dialog. It relies on OVXView's static parentActivity,
 * ovx_instance and audioController being set before the dialog is shown.
 */
package com.sydalia.ovx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sydalia.stack.OVXLog;

final class OptionsClickListener implements DialogInterface.OnClickListener {

    final OVXView ovxView;
    /**
     * Chooses between acting on the tapped item and merely dismissing; when false, every tap just
     * closes the dialog.
     */
    private final boolean inCall;
    /**
     * The dialog this listener serves; the about and settings items close it, as does every tap
     * when inCall is false, but the other items leave it open.
     */
    private final AlertDialog alertDialog;


    OptionsClickListener(OVXView ovx, boolean inCall, AlertDialog ad) {
        this.ovxView = ovx;
        this.inCall = inCall;
        this.alertDialog = ad;
    }

    public void onClick(final DialogInterface dialog, final int which) {

        // App version info
        int versionNumber = 0;
        // These stay null, and versionNumber stays 0, if the package lookup fails, so the about
        // text then shows null and 0 in their place.
        String versionName = null;
        String app_name = null;
        try {
            // Looking up the app's own package with flags 0 returns the basic PackageInfo, which
            // carries versionCode, versionName and applicationInfo.
            PackageInfo pkg_info = OVXView.parentActivity.getPackageManager().getPackageInfo(
                    OVXView.parentActivity.getPackageName(), 0);
            versionNumber = pkg_info.versionCode;
            versionName = pkg_info.versionName;
            app_name = pkg_info.applicationInfo
                    .loadLabel(OVXView.parentActivity.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            OVXLog.e("INDUS", "Exception:" + e.getMessage());
        }

        // The same index means different actions in the two menus: index 0 places a call when idle
        // but ends it during a call.
        if (!OVXView.callInProgress) {
            if (inCall) {
                switch (which) {
                    case 0: {
                        // place call
                        try {

                            OVXView.ovx_instance.call();

                        } catch (Exception e) {
                            OVXLog.e("INDUS", "Exception:" + e.getMessage());
                            // A failed call attempt is logged and the view's resetState is run,
                            // instead of the error reaching the dialog.
                            ovxView.resetState();

                        }

                        break;
                    }
                    case 1: {
                        // Chat toggles without dismissing the dialog, unlike the about and
                        // settings items below.
                        ovxView.toggleChat();
                        break;
                    }
                    case 2: {

                        OVXLog.d("INDUS", "app_name:" + app_name + "versionNumber:"
                                + versionName + "build:" + versionNumber);

                        // The SDK part of the text is fixed and the app part comes from the lookup
                        // above; e.g. label X, versionName 1.2 and versionCode 12 append X,
                        // Version:1.2 and Build:12 on separate lines.
                        String message = "OVX SDK by Sample Labs\n  Version : 2.0.0\n  Build :20140425\n\n"
                                + app_name + "\n  Version:" + versionName + "\n  Build:"
                                + versionNumber + "\n";

                        final CharSequence[] items = {message};

                        // The message is wrapped in a one-item array because showDialog takes a
                        // list of items, and the options dialog is closed only after the about box
                        // has been opened.
                        OVXView.ovx_instance.showDialog("About", items, false);
                        alertDialog.dismiss();

                        break;
                    }
                    case 3: {
                        ovxView.showSettings();
                        alertDialog.dismiss();
                        break;
                    }
                    default: {
                    }
                }
            } else {
                alertDialog.dismiss();
            }
        } else {
            if (inCall) {
                switch (which) {
                    case 0:
                        // End call
                        OVXView.ovx_instance.exitCall();
                        break;

                    case 1:
                        OVXLog.d("INDUS", "Headset/Speaker invoke");
                        // Both the audio route and the controls are refreshed after the speaker
                        // toggle, so the screen matches the new output.
                        OVXView.audioController.toggleSpeakerphone();
                        OVXView.updateAudioRoute();
                        OVXView.refreshControls();
                        break;
                    case 2:

                        // Switch camera
                        ovxView.switchCamera();
                        // The preview is redrawn right after switching so that it shows the newly
                        // selected camera.
                        ovxView.updateCameraView();
                        break;
                    case 3:

                        ovxView.toggleVideoLayout();
                        break;
                    case 4:

                        OVXView.switchAudioOutput();
                        OVXView.refreshControls();
                        OVXView.updateAudioRoute();
                        break;
                    case 5:

                        ovxView.toggleChat();
                        break;

                    case 6:
                        // isPacketTimerSet serves as the current mute state: when it is unset the
                        // video is muted, otherwise it is unmuted, so repeated taps alternate. A
                        // failure is only printed and the handler carries on.
                        if (!ovxView.isPacketTimerSet) {
                            try {
                                ovxView.setVideoMute(true);
                            } catch (OVXException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                ovxView.setVideoMute(false);
                            } catch (OVXException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 7:
                        OVXLog.d("INDUS", "app_name:" + app_name + "versionNumber:"
                                + versionName + "build:" + versionNumber);

                        String message = "OVX SDK by Sample Labs\n  Version : 2.0.0\n  Build :20140425\n\n"
                                + app_name + "\n  Version:" + versionName + "\n  Build:"
                                + versionNumber + "\n";

                        final CharSequence[] items = {message};

                        OVXView.ovx_instance.showDialog("About", items, false);
                        alertDialog.dismiss();
                        break;
                    default:
                }

            } else {
                alertDialog.dismiss();
            }
        }
    }

}

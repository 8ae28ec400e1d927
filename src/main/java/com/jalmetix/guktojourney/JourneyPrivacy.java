/*
 * Shows the privacy notice as a dialog with a close button and a contact button that opens an
 * email composer. A third button, which opens the ad privacy options form, appears only when the
 * consent library says options are required. Nothing is shown for a finishing or destroyed
 * activity, and the caller posts this to the UI thread.
 */
package com.jalmetix.guktojourney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

final class JourneyPrivacy {
    private JourneyPrivacy() {}

    static void show(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Kept as a builder so the optional button can be added before show.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
            .setTitle("개인정보 안내")
            .setMessage("가온스튜디오 · 국토대장정\n\n" +
                "라이더 설정, 차고와 진행도는 기기에 저장됩니다. 기기의 앱 데이터를 지우면 이 저장 정보도 지워집니다.\n\n" +
                "온라인 방에서는 닉네임과 국가 표시, 주행 상태를 게임 서버로 보내 다른 참가자와 함께 플레이합니다. " +
                "국가를 확인할 때 country.is에 접속하며, 이 서비스는 접속 IP로 국가를 조회합니다. 방 쿠폰과 광고 보상 기록은 " +
                "게임 서버에서 설치 식별 정보와 연결해 관리합니다. 이 기록은 기기의 앱 데이터를 지운 뒤에도 남을 수 있습니다.\n\n" +
                "처음 방 쿠폰 광고를 볼 때 만 나이를 확인합니다. 입력한 숫자는 서버에 보내거나 저장하지 않습니다. " +
                "기기에는 만 18세 미만 또는 성인이라는 구분만 저장되며 앱 데이터를 지우면 함께 지워집니다. 연령 확인을 건너뛰어도 게임을 할 수 있습니다.\n\n" +
                "만 18세 미만에게는 아동용 보호 설정을 적용하고 전체 이용가 비맞춤 광고만 요청합니다. 이 앱은 Android 광고 ID 권한을 요청하지 " +
                "않습니다. Google AdMob은 광고 제공·측정과 부정 이용 방지를 위해 IP 주소, 앱 이용 및 진단 정보 등을 처리할 수 있습니다. " +
                "광고 개인정보 옵션이 제공되는 지역에서는 아래에서 선택을 변경할 수 있습니다.\n\n" +
                "초대를 통해 처음 설치하면 Google Play에서 받은 임의의 설치 초대 식별자를 홈페이지에 전달합니다. " +
                "초대는 발급 후 1시간 동안 사용할 수 있습니다. 방 비밀번호는 Google Play에 보내지 않습니다.\n\n" +
                "데이터 열람·삭제 문의: contact@privacy-desk.example")
            .setPositiveButton("닫기", null)
            .setNeutralButton("문의", (ignored, which) -> {
                // ACTION_SENDTO with a mailto URI opens an email app; with none installed, the
                // address is shown in a long toast instead.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:contact@privacy-desk.example")));
                } catch (ActivityNotFoundException unused) {
                    Toast.makeText(activity, "이메일 문의: contact@privacy-desk.example", Toast.LENGTH_LONG).show();
                }
            });
        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(activity);
        // Any status other than REQUIRED, including an unknown one, leaves the options button out.
        if (consent.getPrivacyOptionsRequirementStatus() ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            dialog.setNegativeButton("광고 개인정보 옵션",
                (ignored, which) -> UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> {
                    // A non-null error means the form couldn't be shown, so the user is asked to
                    // open it again.
                    if (error != null) {
                        Toast.makeText(activity, "광고 개인정보 옵션을 다시 열어 주세요.", Toast.LENGTH_SHORT).show();
                    }
                }));
        }
        dialog.show();
    }
}

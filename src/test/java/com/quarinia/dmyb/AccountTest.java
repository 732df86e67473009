/*
 * Robolectric tests of the account screens: login, three-step registration, forgotten and changed
 * passwords, the info dialog, the fast-click guard, cancel and back, recreation in mid-flow, and a
 * server outage. Each test starts RegisterActivity in a mode chosen by a boolean intent extra,
 * types into fields and clicks. It then checks the info dialog activity that opens, the next
 * activity, and what lands in shared preferences. click, started, settle, prefs, server, waitFor
 * and withServerDown come from AppTest.
 */
package com.quarinia.dmyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.webkit.CookieManager;

import com.quarinia.dmyb.activity.MainActivity;
import com.quarinia.dmyb.activity.RegisterActivity;
import com.quarinia.dmyb.activity.RegisterInfoDialogActivity;
import com.quarinia.dmyb.application.AESEncryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    /**
     * With a null extra the activity opens on the login form; otherwise the named extra, such as
     * IsRegister, IsForgetPassword or IsResetPassword, is set to true to pick the flow.
     */
    private static RegisterActivity open(String extra) {
        Intent intent = new Intent();
        if (extra != null) {
            intent.putExtra(extra, true);
        }
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks and returns the content of the info dialog that the click opens. */
    private static String dialogAfter(Activity activity, int id) {
        // Rejected entries are reported by starting RegisterInfoDialogActivity, so the message is
        // read from the started intent, not from a window.
        click(activity.findViewById(id));
        Intent dialog = started(activity);
        assertEquals(RegisterInfoDialogActivity.class.getName(), dialog.getComponent().getClassName());
        return dialog.getStringExtra("content");
    }

    /**
     * In every flow, success means MainActivity is started and RegisterActivity finishes.
     */
    private static void assertOpensMain(Activity activity) {
        assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginChecksFieldsAndPasswordThenStoresTheLogin() throws Exception {
        RegisterActivity activity = open(null);
        // Empty fields are caught on the device with a toast, unlike the server-side errors below,
        // which open the info dialog.
        click(activity.findViewById(R.id.login_button));
        assertEquals(activity.getString(R.string.needs_account_and_password), ShadowToast.getTextOfLatestToast());
        // The check comes after settle, so an activity started later would also be caught.
        settle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(activity, R.id.userName_EditText, "13800000002");
        type(activity, R.id.password_EditText, "wrong1");
        // A wrong password for a known number comes back as the dialog's content.
        assertEquals("手机号或密码错误", dialogAfter(activity, R.id.login_button));

        type(activity, R.id.password_EditText, "123456");
        click(activity.findViewById(R.id.login_button));
        assertOpensMain(activity);
        assertEquals("13800000002", prefs().getString("phoneNumber", ""));
        // The password is stored only in encrypted form with the phone number as seed, so the
        // expected value is recomputed with the same encryptor.
        assertEquals(AESEncryptor.Encrypt("123456", "13800000002"), prefs().getString("password", ""));
        // This account has role "1", which MainActivity treats as a cargo owner.
        assertEquals("1", prefs().getString("role", ""));
        // The login cookie kept in preferences must also be in the WebView cookie store, so pages
        // opened in the app are sent with the login.
        assertTrue(CookieManager.getInstance().getCookie("http://m.freight-portal.example")
                .contains(".AspNet.ApplicationCookie=" + prefs().getString("loginCookie", "?")));
    }

    @Test
    public void registerTakesThreeStepsAndStopsEachWrongEntry() throws IOException {
        RegisterActivity activity = open("IsRegister");
        // Ten digits fail the phone check at step one.
        type(activity, R.id.register_first_step_phone_number_editText, "1390000000");
        assertEquals(activity.getString(R.string.input_right_phone_number),
                dialogAfter(activity, R.id.register_first_step_next_button));
        type(activity, R.id.register_first_step_phone_number_editText, "13800000001");
        // A number that is already registered is refused at step one.
        assertEquals("该手机号已被注册", dialogAfter(activity, R.id.register_first_step_next_button));

        String phone = "13900000001";
        type(activity, R.id.register_first_step_phone_number_editText, phone);
        click(activity.findViewById(R.id.register_first_step_next_button));
        // settle runs before the code is read, so the step-one request has been handled when
        // server is asked for the phone's code.
        settle();
        String code = server.validationCode(phone);
        // A leading 9 makes the entry wrong while keeping it all digits.
        type(activity, R.id.register_second_step_code_editText, "9" + code);
        assertEquals(activity.getString(R.string.input_right_phone_validation_code),
                dialogAfter(activity, R.id.register_second_step_next_button));
        type(activity, R.id.register_second_step_code_editText, code);
        click(activity.findViewById(R.id.register_second_step_next_button));

        // The photo is chosen at the third step, before the password checks.
        choosePhotoFromAlbum(activity);

        // Five characters is one short of the six required.
        type(activity, R.id.register_third_step_password_editText, "12345");
        assertEquals(activity.getString(R.string.password_needs_6_char),
                dialogAfter(activity, R.id.register_third_step_next_button));
        type(activity, R.id.register_third_step_password_editText, "123456");
        type(activity, R.id.register_third_step_confirmed_password_editText, "123457");
        assertEquals(activity.getString(R.string.confirm_password_error),
                dialogAfter(activity, R.id.register_third_step_next_button));
        type(activity, R.id.register_third_step_confirmed_password_editText, "123456");
        ((RadioButton) activity.findViewById(R.id.register_third_step_user_type_radioButton1)).setChecked(true);
        click(activity.findViewById(R.id.register_third_step_next_button));
        assertOpensMain(activity);
        assertEquals(phone, prefs().getString("phoneNumber", ""));
        assertEquals("2", prefs().getString("role", ""));
    }

    /**
     * Taps the photo, chooses the album button in the popup, answers the GET_CONTENT request with
     * a picture, and checks that the photo is shown and the popup has closed.
     */
    private static void choosePhotoFromAlbum(RegisterActivity activity) throws IOException {
        ImageView photo = (ImageView) activity.findViewById(R.id.register_third_step_user_photo_imageview);
        click(photo);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        click(popup.getContentView().findViewById(R.id.register_upload_photo_album_button));
        Intent pick = started(activity);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // A real PNG is registered as the stream behind the content URI, so the activity can
        // decode a bitmap from it.
        shadowOf(activity.getContentResolver()).registerInputStream(picture,
                new FileInputStream("src/main/res/drawable/userinfo.png"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap() != null);
        assertFalse(popup.isShowing());
        // Deletes the image.jpg files found under /sdcard, so runs do not share them; a file that
        // cannot be deleted fails the test.
        for (File kept : new File("/sdcard").listFiles((dir, name) -> name.endsWith("image.jpg"))) {
            assertTrue(kept.delete());
        }
    }

    @Test
    public void infoDialogAnswersOkOrCancelAndClosesOnOutsideTouch() {
        // The same intent builds a fresh dialog for each of the three ways out tested below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterInfoDialogActivity.class)
                .putExtra("title", "标题").putExtra("content", "内容").putExtra("isExitCount", true);
        RegisterInfoDialogActivity dialog = Robolectric.buildActivity(RegisterInfoDialogActivity.class, intent).setup().get();
        Button ok = (Button) dialog.findViewById(R.id.register_info_dialog_ok_button);
        assertEquals("确认发送", ok.getText().toString());
        assertEquals("换手机号", ((Button) dialog.findViewById(R.id.register_info_dialog_cancel_button)).getText().toString());
        // Tapping the dialog body only shows a hint toast and keeps the dialog open.
        click(dialog.findViewById(R.id.register_info_dialog_layout));
        assertEquals(dialog.getString(R.string.register_info_dialog_click_tip), ShadowToast.getTextOfLatestToast());
        click(ok);
        // OK answers RESULT_OK and finishes; cancel below answers RESULT_CANCELED.
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertTrue(dialog.isFinishing());

        dialog = Robolectric.buildActivity(RegisterInfoDialogActivity.class, intent).setup().get();
        click(dialog.findViewById(R.id.register_info_dialog_cancel_button));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());

        dialog = Robolectric.buildActivity(RegisterInfoDialogActivity.class, intent).setup().get();
        // A touch outside the window also closes the dialog.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void fastSecondClickIsDropped() {
        RegisterActivity activity = open("IsRegister");
        type(activity, R.id.register_first_step_phone_number_editText, "139");
        View next = activity.findViewById(R.id.register_first_step_next_button);
        // "139" is an invalid number, so the first click opens a dialog; the immediate
        // performClick is the fast second click.
        click(next);
        next.performClick();
        // started takes the one dialog intent, so a second started activity would show up as the
        // next one.
        started(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordIsResetForThePhoneTypedWithNothingStored() throws Exception {
        RegisterActivity activity = open("IsForgetPassword");
        type(activity, R.id.forget_password_phone_number_editText, "13911112222");
        // The forgotten-password flow refuses a number that is not registered.
        assertEquals("该手机号尚未注册", dialogAfter(activity, R.id.forget_password_next_button));
        String phone = "13800000003";
        type(activity, R.id.forget_password_phone_number_editText, phone);
        click(activity.findViewById(R.id.forget_password_next_button));
        settle();
        type(activity, R.id.forget_password_second_step_code_editText, "9" + server.validationCode(phone));
        assertEquals(activity.getString(R.string.input_right_phone_validation_code),
                dialogAfter(activity, R.id.forget_password_second_step_next_button));
        type(activity, R.id.forget_password_second_step_code_editText, server.validationCode(phone));
        click(activity.findViewById(R.id.forget_password_second_step_next_button));
        type(activity, R.id.forget_password_new_password_editText, "abcdef");
        type(activity, R.id.forget_password_confirm_password_editText, "abcdef");
        click(activity.findViewById(R.id.forget_password_confirm_button));
        assertOpensMain(activity);
        // Nothing was stored beforehand, yet the reset stores the phone, the encrypted new
        // password and role "2", just as a login does.
        assertEquals(AESEncryptor.Encrypt("abcdef", phone), prefs().getString("password", ""));
        assertEquals(phone, prefs().getString("phoneNumber", ""));
        assertEquals("2", prefs().getString("role", ""));
    }

    @Test
    public void changePasswordNeedsTheOldOne() throws Exception {
        // Password change works on the phone number already in preferences, so it is stored first.
        prefs().edit().putString("phoneNumber", "13800000004").commit();
        RegisterActivity activity = open("IsResetPassword");
        type(activity, R.id.reset_password_old_password_editText, "111111");
        type(activity, R.id.reset_password_new_password_editText, "1234567");
        type(activity, R.id.reset_password_confirm_password_editText, "1234567");
        assertEquals("原密码错误", dialogAfter(activity, R.id.reset_password_confirm_button));
        type(activity, R.id.reset_password_old_password_editText, "123456");
        click(activity.findViewById(R.id.reset_password_confirm_button));
        // The screen finishes only after the request returns, so the test waits for that instead
        // of checking once.
        waitFor(activity::isFinishing);
        assertEquals(AESEncryptor.Encrypt("1234567", "13800000004"), prefs().getString("password", ""));
    }

    @Test
    public void cancelStepsBackAndBackAtTheRootAsksToExit() {
        RegisterActivity activity = open(null);
        click(activity.findViewById(R.id.register_button));
        // Cancel at registration step one returns to the login form instead of closing the screen.
        click(activity.findViewById(R.id.register_first_step_cancle_button));
        assertTrue(activity.findViewById(R.id.login_button) != null);
        assertTrue(!activity.isFinishing());

        // Back at the login root does not finish the screen; it shows an exit confirmation whose
        // positive button does.
        pressBack(activity);
        assertFalse(activity.isFinishing());
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit_tip_info), shadowOf(exit).getMessage());
        click(exit.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());

        RegisterActivity register = open("IsRegister");
        // When the screen is opened straight into registration, cancel at step one has nothing to
        // return to, so the screen finishes.
        click(register.findViewById(R.id.register_first_step_cancle_button));
        assertTrue(register.isFinishing());
    }

    /** The back key as it arrives, down and then up. */
    private static void pressBack(Activity activity) {
        // The main looper is idled after both events, so the dialog they lead to is showing before
        // the caller checks.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void secondStepsGoOnAfterTheScreenIsRecreated() {
        // The same recreation case is run for registration and for the forgotten-password flow.
        recreateAtThirdStepThenGoBackAndOn("IsRegister", "13900000002", R.id.register_first_step_phone_number_editText,
                R.id.register_first_step_next_button, R.id.register_second_step_code_editText,
                R.id.register_second_step_next_button);
        recreateAtThirdStepThenGoBackAndOn("IsForgetPassword", "13800000001", R.id.forget_password_phone_number_editText,
                R.id.forget_password_next_button, R.id.forget_password_second_step_code_editText,
                R.id.forget_password_second_step_next_button);
    }

    /**
     * A rotation at the third step, while a picture is being chosen, shows the first step anew, which drops the
     * picture; back then shows the second step, whose next goes on.
     */
    private void recreateAtThirdStepThenGoBackAndOn(String extra, String phone, int phoneId, int firstNextId,
            int codeId, int secondNextId) {
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class,
                new Intent().putExtra(extra, true)).setup();
        type(controller.get(), phoneId, phone);
        click(controller.get().findViewById(firstNextId));
        settle();
        type(controller.get(), codeId, server.validationCode(phone));
        click(controller.get().findViewById(secondNextId));
        // The picture result goes to the new instance created by recreate, not the old one.
        RegisterActivity activity = controller.recreate().get();
        shadowOf(activity).callOnActivityResult(300, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        // After back, the second step takes a code for this phone read again from server after
        // settle.
        pressBack(activity);
        settle();
        type(activity, codeId, server.validationCode(phone));
        click(activity.findViewById(secondNextId));
        // Proves the flow went on with the right number: the fragment now in the content frame
        // holds it as its phoneNumber argument.
        assertEquals(phone, activity.getSupportFragmentManager().findFragmentById(R.id.register_content_frame)
                .getArguments().getString("phoneNumber"));
    }

    @Test
    public void serverDownShowsTheNetworkDialog() throws Exception {
        RegisterActivity activity = open(null);
        type(activity, R.id.userName_EditText, "13800000002");
        type(activity, R.id.password_EditText, "123456");
        // With the server down, a login attempt shows the network message in the info dialog.
        withServerDown(() -> assertEquals(activity.getString(R.string.network_unavailable),
                dialogAfter(activity, R.id.login_button)));
    }
}

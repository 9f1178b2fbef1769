/*
 * Robolectric tests for posts and profiles. They cover recommending, messaging and deleting from a
 * profile; writing a post with a gallery picture or a camera photo; editing one's own profile;
 * reading a post and its comments from a profile or the community feed; and pulls that end on
 * empty pages. ownProfile and write are chained: write opens the writing screen from one's own
 * profile, lets the caller fill it, then hands its result back to the main activity by hand.
 * commentAndRecommend runs the same comment, delete and recommend checks on both post screens,
 * using head to reach the post row. Suffixes from System.nanoTime keep new posts, comments and
 * sign-ups distinct on a backend shared across runs.
 */
package com.quavolia.liveclub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.volley.toolbox.NetworkImageView;
import com.quavolia.liveclub.data.CommentInfo;
import com.quavolia.liveclub.data.CommunityInfo;
import com.quavolia.liveclub.data.MsgUserListInfo;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.ui.MainActivity;
import com.quavolia.liveclub.ui.WritingActivity;
import com.quavolia.liveclub.ui.fragment.CommunityFragment;
import com.quavolia.liveclub.ui.fragment.CommunityViewFragment;
import com.quavolia.liveclub.ui.fragment.ProfileEditFragment;
import com.quavolia.liveclub.ui.fragment.ProfileFragment;
import com.quavolia.liveclub.ui.fragment.ProfileReadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostsTest extends Hosted {
    /** Opens one's own profile from the bottom bar and returns its list (header, then posts). */
    static ListView ownProfile(MainActivity p_main) {
        click(p_main, R.id.main_btn_btm_profile);
        // ProfileFragment shows the header and the posts in the one profile_lv_list.
        return list(shown(p_main, ProfileFragment.class), R.id.profile_lv_list);
    }

    /** Writes a post from one's own profile: p_fill fills the writing screen, which is sent, and its result goes back to the profile. */
    static void write(MainActivity p_main, String p_nick, java.util.function.Consumer<WritingActivity> p_fill) {
        // On one's own header row the message button starts the writing screen for a result,
        // instead of opening the message dialog it opens on other members' profiles.
        click(row(ownProfile(p_main), R.id.pro_txt_nickname, p_nick), R.id.pro_btn_msg);
        // The request is taken from the main activity first, because receiveResult later needs
        // this same intent to match the result to its request code.
        ShadowActivity.IntentForResult w_asked = shadowOf(p_main).getNextStartedActivityForResult();
        WritingActivity w_writing = next(WritingActivity.class);
        p_fill.accept(w_writing);
        click(w_writing, R.id.witing_btn_ok);
        // The writing screen finishes itself after a successful send, and only then are its result
        // code and intent final.
        waitUntil(w_writing::isFinishing);
        // Delivers the writing screen's result code and data to the main activity under the
        // original request.
        shadowOf(p_main).receiveResult(w_asked.intent, shadowOf(w_writing).getResultCode(), shadowOf(w_writing).getResultIntent());
    }

    @Test
    public void aProfileShowsPostsToRecommendAMessageDialogAndOwnPostsToDelete() {
        MainActivity w_main = loginToMain("liam", "liam1234");
        online();
        click(popup(w_main, "Emma"), R.id.propop_profile);
        ListView w_posts = list(shown(w_main, ProfileFragment.class), R.id.profile_lv_list);
        String w_post = "Rainy London again";
        // Expected recommend count is the shown value plus one, for example "3" becomes "4".
        String w_recommends = String.valueOf(Integer.parseInt(text(row(w_posts, R.id.profile_wr_content, w_post), R.id.profile_wr_recom)) + 1);
        click(row(w_posts, R.id.profile_wr_content, w_post), R.id.profile_btn_recommend);
        // The post row is looked up again on every poll, and a null from find is checked first, so
        // the text is only read once the row is present again.
        waitUntil(() -> find(w_posts, R.id.profile_wr_content, w_post) != null
                && w_recommends.equals(text(find(w_posts, R.id.profile_wr_content, w_post), R.id.profile_wr_recom)));

        click(row(w_posts, R.id.pro_txt_nickname, "Emma"), R.id.pro_btn_msg);
        // Sending with no text is refused with the msg_send_notmsg toast, so the dialog is opened
        // a second time below.
        click(dialog(w_main, "Message Input Dialog"), R.id.dil_msgin_send);
        waitForToast(R.string.msg_send_notmsg);
        click(row(w_posts, R.id.pro_txt_nickname, "Emma"), R.id.pro_btn_msg);
        Fragment w_dialog = dialog(w_main, "Message Input Dialog");
        type(w_dialog, R.id.dil_msgin_et, "Hi Emma");
        click(w_dialog, R.id.dil_msgin_send);
        // The first entry of the local message-user list must be the member just messaged, 1005,
        // holding the text that was sent.
        MsgUserListInfo w_chat = app().getDbManager().getMsgUserList().get(0);
        assertEquals(1005, w_chat.UserId);
        assertEquals("Hi Emma", w_chat.Msg);

        // The time suffix makes the post unique, so the row search cannot match an older post left
        // by an earlier run.
        String w_mine = "Waves " + System.nanoTime();
        write(w_main, "Liam", w -> type(w, R.id.writing_et_content, w_mine));
        ListView w_own = list(shown(w_main, ProfileFragment.class), R.id.profile_lv_list);
        click(row(w_own, R.id.profile_wr_content, w_mine), R.id.profile_btn_del);
        // Deleting asks for confirmation first, and the wait passes once the post's row is gone
        // from the list.
        click(dialog(w_main, "Yes or No Dialog"), R.id.dil_yn_yes);
        waitUntil(() -> find(w_own, R.id.profile_wr_content, w_mine) == null);
    }

    @Test
    public void writeAPostWithAPictureAfterAnEmptyOne() throws Exception {
        MainActivity w_main = loginToMain("john", "john1234");
        File w_photo = new File(app().getCacheDir(), "walk.png");
        try (FileOutputStream w_out = new FileOutputStream(w_photo)) {
            // A blank 300 by 200 PNG in the app's cache dir is the file the gallery answer below
            // points to.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, w_out);
        }
        String w_text = "Han river walk " + System.nanoTime();
        write(w_main, "John", w -> {
            // Pressing OK with no content keeps the screen open and shows the content hint toast.
            // Only after that are a picture and text added.
            click(w, R.id.witing_btn_ok);
            waitForToast(R.string.profile_wr_content_hint);
            click(w, R.id.witing_btn_imgchoice);
            click(dialog(w, "Choice of Gallery or Camera"), R.id.picch_gallery);
            // The ACTION_GET_CONTENT request is answered with the PNG's file Uri, after which the
            // image box must be visible.
            answer(w, Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(w_photo)));
            assertEquals(View.VISIBLE, view(w, R.id.writing_imgebox).getVisibility());
            type(w, R.id.writing_et_content, w_text);
        });
        waitForToast(R.string.profile_wr_writing_success);
        View w_post = row(list(shown(w_main, ProfileFragment.class), R.id.profile_lv_list), R.id.profile_wr_content, w_text);
        NetworkImageView w_image = (NetworkImageView) view(w_post, R.id.profile_wr_img);
        // The first assertTrue argument is the failure message, so a mismatch prints the actual
        // URL. The wait after it requires the image to load.
        assertTrue(w_image.getImageURL(), w_image.getImageURL().startsWith(ApplicationSetting.URL + "/upload/s_1002-0-"));
        waitUntil(() -> w_image.getDrawable() != null);

        // A post whose image URL is empty goes out as one without a picture.
        boolean[] w_posted = new boolean[1];
        // onFailure does nothing, so a failed createPost shows up as the wait timing out rather
        // than as an error.
        app().getWeb().createPost(w_main, 1002, "No picture today", "", new Net.OnResponseListener() {
            public void onSuccess(Net.ResponseResult p_result) { w_posted[0] = true; }
            public void onFailure(int p_ErrCode, String p_strErrorMsg) { }
        });
        waitUntil(() -> w_posted[0]);
    }

    @Test
    public void aPhotoTakenWhileTheWritingScreenTurnsIsAttached() throws Exception {
        // The writing screen is built on its own, with no login, since only its camera path is
        // checked.
        ActivityController<WritingActivity> w_writing = Robolectric.buildActivity(WritingActivity.class).setup();
        click(w_writing.get(), R.id.witing_btn_imgchoice);
        click(dialog(w_writing.get(), "Choice of Gallery or Camera"), R.id.picch_camera);
        Intent w_camera = shadowOf(w_writing.get()).getNextStartedActivityForResult().intent;
        // The camera intent's EXTRA_OUTPUT Uri names the file the camera would fill; the test
        // writes an 80 by 30 JPEG there itself.
        try (FileOutputStream w_out = new FileOutputStream(((Uri) w_camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(80, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, w_out);
        }
        // The activity is rebuilt between the camera's start and its answer. The result therefore
        // reaches a new instance, which must still find the photo to show the image box.
        w_writing.recreate();
        shadowOf(w_writing.get()).receiveResult(w_camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, view(w_writing.get(), R.id.writing_imgebox).getVisibility());
    }

    @Test
    public void editTheProfileAfterATooShortAndATooLongNickname() {
        // a new member, so that the seed members keep their profiles
        MainActivity w_main = signUpToMain("ed" + System.nanoTime(), "edit1234", R.id.category_04, "Newcomer");

        openDrawer(w_main, R.id.main_img_blank, Gravity.LEFT);
        click(w_main, R.id.menu_img_user_mask);
        ProfileEditFragment w_edit = shown(w_main, ProfileEditFragment.class);
        // A space, a letter and a space is refused with the no-nickname toast, and the
        // eleven-character "Elevenchars" with the too-long toast.
        type(w_edit, R.id.proed_et_nick, " E ");
        click(w_edit, R.id.proed_btn_ok);
        waitForToast(R.string.profile_edit_no_nickname);
        type(w_edit, R.id.proed_et_nick, "Elevenchars");
        click(w_edit, R.id.proed_btn_ok);
        waitForToast(R.string.profile_edit_over_nickname);
        click(w_edit, R.id.proed_img_user);
        pickPhoto(w_main, dialog(w_main, "Choice of Gallery or Camera"));
        // "Ed" plus the remainder of nanoTime mod 100000000 is at most ten characters, for example
        // "Ed12345678", and so stays under the refused length of eleven.
        String w_nick = "Ed" + System.nanoTime() % 100000000;
        type(w_edit, R.id.proed_et_nick, w_nick);
        type(w_edit, R.id.proed_et_motto, "Painting on Sundays");
        ((Spinner) view(w_edit, R.id.proed_spin_callheart)).setSelection(3, false);
        // The CallHeart spinner was set to index 3, which the last assertion reads back as
        // CallHeart 20.
        click(w_edit, R.id.proed_btn_ok);
        waitForToast(R.string.profile_edit_chage_ok);
        String w_face = app().getMe().ImageUrl;
        // The new face URL must start with the upload path built from this member's UserId and
        // "-1-". The URL is kept to compare with the drawer below.
        assertTrue(w_face, w_face.startsWith(ApplicationSetting.URL + "/upload/" + app().getMe().UserId + "-1-"));

        openDrawer(w_main, R.id.main_img_blank, Gravity.LEFT);
        // Reopening the left drawer shows the saved nickname and face, which proves the drawer
        // reads the edited profile.
        assertEquals(w_nick, text(w_main, R.id.menu_txt_nickname));
        assertEquals(w_face, ((NetworkImageView) view(w_main, R.id.menu_img_user_face)).getImageURL());
        assertEquals("Painting on Sundays", app().getMe().Motto);
        assertEquals(20, app().getMe().CallHeart);
    }

    @Test
    public void aProfilePhotoFromTheCameraWhileTheDeviceTurns() {
        ActivityController<MainActivity> w_screen = loginToMainScreen("pierre", "pierre1234");
        openDrawer(w_screen.get(), R.id.main_img_blank, Gravity.LEFT);
        click(w_screen.get(), R.id.menu_img_user_mask);
        click(shown(w_screen.get(), ProfileEditFragment.class), R.id.proed_img_user);
        // The choice dialog is checked on the first instance too, so both the original and the
        // rebuilt dialog are covered.
        dialog(w_screen.get(), "Choice of Gallery or Camera");
        // it turns with the choice shown, then again while the camera runs
        click(dialog(w_screen.recreate().get(), "Choice of Gallery or Camera"), R.id.picch_camera);
        ShadowActivity.IntentForResult w_camera = shadowOf(w_screen.get()).getNextStartedActivityForResult();
        // The app-level started activity must be the image capture intent, while the activity's
        // for-result record gives the request code used below.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(app()).getNextStartedActivity().getAction());
        // After a second rebuild the result goes straight to the new instance's onActivityResult
        // with the original request code.
        shadowOf(w_screen.recreate().get()).callOnActivityResult(w_camera.requestCode, Activity.RESULT_OK, null);
        // The crop request is answered with a 220 by 200 bitmap in the "data" extra. With no
        // assertion after it, the test passes as long as nothing throws.
        answer(w_screen.get(), "com.android.camera.action.CROP", new Intent().putExtra("data", Bitmap.createBitmap(220, 200, Bitmap.Config.ARGB_8888)));
    }

    /** The post above its comments, scrolled to. */
    static View head(ListView p_list) {
        // Without scrolling back to the top, child 0 could be a comment row. The wait makes sure
        // position 0 is laid out before getChildAt(0) is read.
        p_list.setSelection(0);
        waitUntil(() -> p_list.getFirstVisiblePosition() == 0 && p_list.getChildCount() > 0);
        return p_list.getChildAt(0);
    }

    /** On a post with its comments (ProfileReadFragment or CommunityViewFragment): an empty comment, a comment, its delete, a recommend. */
    static void commentAndRecommend(MainActivity p_main, Fragment p_post) {
        // Both post screens use the id profile_lv_list for their list, which is why one helper
        // fits both.
        ListView w_list = list(p_post, R.id.profile_lv_list);
        String w_comments = text(head(w_list), R.id.profile_read_comment);
        String w_recommends = String.valueOf(Integer.parseInt(text(head(w_list), R.id.profile_read_recom)) + 1);
        click(p_post, R.id.cmt_btn_comment);
        // An empty comment is refused with the no-comment toast before a real one is typed.
        waitForToast(R.string.profile_wr_no_comment);
        String w_comment = "Count me in " + System.nanoTime();
        type(p_post, R.id.cmt_et_comment, w_comment);
        click(p_post, R.id.cmt_btn_comment);
        waitForToast(R.string.profile_wr_writing_success);
        // On one's own comment this button leads to the Yes-or-No dialog that is confirmed below
        // to delete the comment.
        click(row(w_list, R.id.comt_txt_comment, w_comment), R.id.comt_btn_profile);
        // Before the delete is confirmed, the header shows one more comment, for example "4"
        // becomes "5".
        assertEquals(String.valueOf(Integer.parseInt(w_comments) + 1), text(head(w_list), R.id.profile_read_comment));
        click(dialog(p_main, "Yes or No Dialog"), R.id.dil_yn_yes);
        waitUntil(() -> w_comments.equals(text(head(w_list), R.id.profile_read_comment)));
        // Position 0 is the post header, so the loop starts at 1, where each item is a
        // CommentInfo; none may still hold the deleted text.
        for (int i = 1; i < w_list.getCount(); i++)
            assertTrue(!w_comment.equals(((CommentInfo) w_list.getItemAtPosition(i)).Comment));

        click(head(w_list), R.id.profile_read_btn_commend);
        waitUntil(() -> w_recommends.equals(text(head(w_list), R.id.profile_read_recom)));
    }

    @Test
    public void readAPostWithItsComments() {
        MainActivity w_main = loginToMain("pierre", "pierre1234");
        click(popup(w_main, "John"), R.id.propop_profile);
        click(row(list(shown(w_main, ProfileFragment.class), R.id.profile_lv_list), R.id.profile_wr_content, "Anyone want to practise Korean together?"), R.id.profile_ll_content);
        ProfileReadFragment w_post = shown(w_main, ProfileReadFragment.class);
        // The seed comment must already be listed before the new comment is added.
        row(list(w_post, R.id.profile_lv_list), R.id.comt_txt_comment, "Sure, call me anytime");
        commentAndRecommend(w_main, w_post);
    }

    @Test
    public void theCommunityFeedsThreeTabsAndAPostWithItsComments() {
        MainActivity w_main = loginToMain("emma", "emma1234");
        click(w_main, R.id.main_btn_btm_community);
        CommunityFragment w_feed = shown(w_main, CommunityFragment.class);
        ListView w_posts = list(w_feed, R.id.cmu_lv_list);
        row(w_posts, R.id.cmu_item_txt_content, "Rainy London again");
        click(w_feed, R.id.cmu_lv_comment);
        // The comment tab's feed must hold post no 2 and must not hold post no 3.
        waitUntil(() -> has(w_main.m_arrCommunityInfo, c -> c.No == 2) && !has(w_main.m_arrCommunityInfo, c -> c.No == 3));
        click(w_feed, R.id.cmu_lv_friend);
        // The friend tab's feed must be non-empty, and every post in it must be authored by user
        // 1001.
        waitUntil(() -> !w_main.m_arrCommunityInfo.isEmpty() && !has(w_main.m_arrCommunityInfo, c -> c.UserInfo.UserId != 1001));

        click(row(w_posts, R.id.cmu_item_txt_content, "First day on LiveClub! Say hi"), R.id.cmu_item_ll_content);
        CommunityViewFragment w_post = shown(w_main, CommunityViewFragment.class);
        row(list(w_post, R.id.profile_lv_list), R.id.comt_txt_comment, "Hello from Tokyo");
        commentAndRecommend(w_main, w_post);
    }

    @Test
    public void pullsEndOnEmptyPagesOfAProfileTheFeedAndAPost() {
        MainActivity w_main = loginToMain("lucas", "lucas1234");
        click(popup(w_main, "Emma"), R.id.propop_profile);
        ProfileFragment w_profile = shown(w_main, ProfileFragment.class);
        row(list(w_profile, R.id.profile_lv_list), R.id.profile_wr_content, "Rainy London again");
        assertTrue(pull(w_profile, R.id.profile_lv_list, false)); // the page after Emma's only post is empty
        // Each pull on the profile must keep returning true, even after the following page is
        // empty.
        waitUntil(() -> pull(w_profile, R.id.profile_lv_list, true));
        waitUntil(() -> pull(w_profile, R.id.profile_lv_list, true));

        click(w_main, R.id.main_btn_btm_community);
        CommunityFragment w_feed = shown(w_main, CommunityFragment.class);
        ListView w_posts = list(w_feed, R.id.cmu_lv_list);
        row(w_posts, R.id.cmu_item_txt_content, "First day on LiveClub! Say hi");
        assertTrue(pull(w_feed, R.id.cmu_lv_list, false));
        waitUntil(() -> pull(w_feed, R.id.cmu_lv_list, false));
        click(w_feed, R.id.cmu_lv_friend); // Lucas has no friends
        // The friend tab with no friends empties the list. Pulls in both directions must still
        // return true on that empty list.
        waitUntil(() -> w_posts.getChildCount() == 0);
        waitUntil(() -> pull(w_feed, R.id.cmu_lv_list, false));
        waitUntil(() -> pull(w_feed, R.id.cmu_lv_list, true));
        waitUntil(() -> pull(w_feed, R.id.cmu_lv_list, true));

        // Back on the new tab, the seed post is opened so the pulls on its comment list can be
        // checked.
        click(w_feed, R.id.cmu_lv_new);
        click(row(w_posts, R.id.cmu_item_txt_content, "First day on LiveClub! Say hi"), R.id.cmu_item_ll_content);
        CommunityViewFragment w_post = shown(w_main, CommunityViewFragment.class);
        row(list(w_post, R.id.profile_lv_list), R.id.comt_txt_comment, "Hello from Tokyo");
        assertTrue(pull(w_post, R.id.profile_lv_list, false));
        waitUntil(() -> pull(w_post, R.id.profile_lv_list, false));
    }

    static boolean has(java.util.List<CommunityInfo> p_posts, java.util.function.Predicate<CommunityInfo> p_test) {
        // True when at least one post matches; an empty list gives false.
        return p_posts.stream().anyMatch(p_test);
    }
}

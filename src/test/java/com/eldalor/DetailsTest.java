/*
 * Opens ProfileDetails by tapping a search row and returns the fragment inside
 * ProfileDetailsActivity. The tests check the profile fields, the comments loaded from the
 * service, the download that stores the profile and its icons, and the remote avatar images cached
 * under the cache directory by the md5 of their URL. The last test builds profiles by hand to
 * check when the DB chooses to download, to update or to do nothing, and when an icon row is
 * written.
 */
package com.eldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Profile details and download, and remote images, from a tap on a search row. */
public class DetailsTest extends RunsApp {

	static ProfileDetails details(int row) {
		ProfileSearch search = SearchTest.open(start().get(), R.id.menu_search).get();
		SearchTest.tap(search, row);
		// The activity is built from the intent the tap started, and the test works on the
		// fragment it holds.
		return Robolectric.buildActivity(ProfileDetailsActivity.class, shadowOf(search).getNextStartedActivity()).setup().get().detalhes;
	}

	static String text(View comment, int id) {
		return ((TextView) comment.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsShowProfileAndCommentsAndDownloadStoresProfileAndIcons() {
		ProfileDetails d = details(1);
		assertEquals("Daily routine", d.nome.getText());
		assertEquals("maria", d.user.getText());
		// The label is followed by the timestamp formatted by Estaticos with its second argument
		// set to 0.
		assertEquals(d.getString(R.string.last_update) + ": " + Estaticos.getDateFromTimeStamp(1720000000, 0), d.update.getText());
		assertEquals("(12 votes)", d.votos.getText());
		assertEquals("Morning and evening phrases", d.descricao.getText());
		assertEquals(4.5f, d.rating.getRating(), 0.01f);
		assertEquals("3", d.iconComentarios.getText());

		// Comments come from the service in the background, so the test waits until all three rows
		// are added.
		until(() -> d.comentarios.getChildCount() == 3);
		View first = d.comentarios.getChildAt(0), second = d.comentarios.getChildAt(1);
		assertEquals("Very useful every morning", text(first, R.id.perfilDetalhesComentarioTexto));
		assertEquals("john", text(first, R.id.perfilDetalhesComentarioUser));
		assertEquals("#1", text(first, R.id.perfilDetalhesComentarioNumero));
		// Row backgrounds alternate: index 0 gets the _par drawable and index 1 the _impar
		// drawable.
		assertEquals(R.drawable.perfil_detalhes_comentario_par, shadowOf(first.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.perfil_detalhes_comentario_impar, shadowOf(second.getBackground()).getCreatedFromResId());
		// Deleted comments show a fixed text in place of their own, one text for deletion by the
		// user and another for deletion by a moderator.
		assertEquals(d.getString(R.string.comment_deleted_by_user), text(second, R.id.perfilDetalhesComentarioTexto));
		assertEquals(d.getString(R.string.comment_deleted_by_moderator), text(d.comentarios.getChildAt(2), R.id.perfilDetalhesComentarioTexto));

		assertEquals(d.getString(R.string.download_profile), d.botaoDownload.getText());
		d.botaoDownload.performClick();
		// The download runs in the background. The button text changes only when it has finished.
		until(() -> d.botaoDownload.getText().equals(d.getString(R.string.profile_already_downloaded)));
		assertFalse(d.botaoDownload.isEnabled());
		assertEquals(d.getString(R.string.profile_downloaded, "Daily routine"), ShadowToast.getTextOfLatestToast());
		assertEquals("Breakfast", Profile.fromDB(3).actions.get(0).actions.get(0).text);
		// Each icon is saved in the private ICON_DIR folder as its id followed by .png.
		assertTrue(new File(App.getContext().getDir(Estaticos.ICON_DIR, Context.MODE_PRIVATE), "106.png").exists());
		assertTrue(DB.getInstance().getDownloadedProfiles().contains(Profile.fromDB(3)));
	}

	@Test
	public void storedProfileWithoutCommentsSaysSo() {
		// Row 0 is a profile that is already stored, so the button starts disabled.
		ProfileDetails d = details(0);
		assertEquals(d.getString(R.string.no_comments_yet), ((TextView) d.comentarios.getChildAt(0)).getText());
		assertEquals(d.getString(R.string.profile_already_downloaded), d.botaoDownload.getText());
		assertFalse(d.botaoDownload.isEnabled());
	}

	@Test
	public void avatarFetchedOnceKeptInCacheFolderAndShown() {
		ProfileDetails d = details(1);
		String url = service.url() + "img/maria.png";
		// The loading animation is cleared once an image replaces the loading drawable.
		until(() -> d.avatar.img.getAnimation() == null);
		assertNotEquals(R.drawable.remote_image_view_loading, shadowOf(d.avatar.img.getDrawable()).getCreatedFromResId());
		assertEquals(url, d.avatar.url);
		// The cached file is named by the md5 of the full URL, inside cacheDir/imgs.
		assertTrue(new File(new File(App.getContext().getCacheDir(), "imgs"), Estaticos.md5(url)).exists());
		until(() -> d.comentarios.getChildCount() == 3
				&& ((RemoteImageView) d.comentarios.getChildAt(2).findViewById(R.id.perfilDetalhesComentarioAvatar)).img.getAnimation() == null);

		// A new view for a cached URL shows the image at once, without an animation, and makes no
		// new request. Each image was fetched exactly once.
		int requests = service.requests.size();
		RemoteImageView again = new RemoteImageView(d.getActivity());
		again.setURL(url);
		assertNull(again.img.getAnimation());
		assertEquals(requests, service.requests.size());
		assertEquals(1, Collections.frequency(service.requests, "/img/maria.png"));
		assertEquals(1, Collections.frequency(service.requests, "/img/john.png"));

		// The background executor runs tasks one at a time in order, so once next has loaded, the
		// failed fetch for missing has also finished.
		RemoteImageView missing = new RemoteImageView(d.getActivity()), next = new RemoteImageView(d.getActivity());
		missing.setURL(service.url() + "img/nobody.png");
		next.setURL(service.url() + "img/eldalor.png");
		until(() -> next.img.getAnimation() == null);
		assertFalse("no file left by a failed fetch", new File(new File(App.getContext().getCacheDir(), "imgs"), Estaticos.md5(missing.url)).exists());
	}

	/**
	 * Builds one top action with one sub-action, with ids id*10 and id*10+1, both on icon 500. The
	 * apostrophe in the name must survive toSQL and come back from fromDB.
	 */
	static Profile profile(int id, int update, int iconUpdate) {
		Profile p = new Profile();
		p.id = id;
		p.d_update = update;
		p.language = "en";
		p.name = "it's";
		p.user = p.description = p.cloned_name = "";
		ProfileAction a = new ProfileAction(), sub = new ProfileAction();
		a.id = id * 10;
		a.icon = 500;
		a.icon_update = iconUpdate;
		a.title = a.text = a.action = "top";
		sub.id = id * 10 + 1;
		sub.parent = a.id;
		sub.icon = 500;
		sub.icon_update = iconUpdate;
		sub.title = sub.text = sub.action = "sub";
		a.actions.add(sub);
		p.actions.add(a);
		return p;
	}

	@Test
	public void downloadOrUpdateRoundTripAndIconRowOnlyWhenNewer() {
		DB db = DB.getInstance();
		Profile p = profile(90, 100, 10);
		// An unknown id means DOWNLOAD, and icon 500 has not been seen yet, so the SQL includes an
		// icons row.
		assertEquals(DB.ProfileDownloadUpdate.DOWNLOAD, db.getDownloadOrUpdate(p));
		assertTrue(p.toSQL().toString().contains("INTO icons"));
		db.addProfile(p);
		assertEquals(DB.ProfileDownloadUpdate.DO_NOTHING, db.getDownloadOrUpdate(p));
		// Once the profile is stored, an equal d_update (100) or an older one (99) does nothing.
		// Only 101 asks for an update.
		assertEquals(DB.ProfileDownloadUpdate.DO_NOTHING, db.getDownloadOrUpdate(profile(90, 99, 10)));
		assertEquals(DB.ProfileDownloadUpdate.UPDATE, db.getDownloadOrUpdate(profile(90, 101, 10)));

		Profile back = Profile.fromDB(90);
		assertEquals("it's", back.name);
		assertEquals(100, back.d_update);
		assertEquals("top", back.actions.get(0).title);
		assertEquals("sub", back.actions.get(0).actions.get(0).action);
		// The sub-action's parent is 900, which is 90*10, the top action's id.
		assertEquals(900, back.actions.get(0).actions.get(0).parent);

		// With the download flag cleared, the same icon_update of 10 writes no icons row. Storing
		// icon_update 11 queues icon 500 again.
		db.clearDownloadFlag(500);
		assertFalse(profile(90, 100, 10).toSQL().toString().contains("INTO icons"));
		db.addProfile(profile(90, 101, 11));
		assertEquals(Collections.singletonList(500), db.getIconsToDownload());
	}
}

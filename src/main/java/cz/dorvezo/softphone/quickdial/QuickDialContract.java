/*
 * Defines the storage keys for a quick dial entry's number, name, portrait file and flags, and the
 * value types that move those settings into and out of a QuickDialItem. Setup is an immutable
 * snapshot. getFrom reads an item into it through a Builder, and applyTo writes it back after
 * first blanking every stored field, so a write leaves no values from an earlier setup behind.
 * AssociatedAccount pairs an account with the scopes (BLF, calls) it serves. Image wraps the
 * content Uri of a saved portrait, and the file name behind that Uri supplies the id and extension
 * stored on the item.
 */
package cz.dorvezo.softphone.quickdial;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.AccountExt;
import cz.dorvezo.util.Types;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public interface QuickDialContract
{
	String INTENT_EXTRA_QUICKDIAL = "quickdial";

	// Storage
	String ID = "id";

	/**
	 * These are the keys written through mergeValue. PORTRAIT holds the image file name without
	 * its extension and PORTRAIT_EXT holds the extension, and getImage joins the two to rebuild
	 * the file path.
	 */
	String URI = "uri";
	String DISPLAY_NAME = "displayName";
	String PORTRAIT = "portrait";
	String PORTRAIT_EXT = "portraitExt";
	String EDITABLE = "editable";
	String IMPORTED = "imported";
	String READ_ONLY = "readOnly";

	class Setup
	{
		public final String uri;
		public final String displayName;
		@Nullable
		public final Image image;
		@Nullable
		public final AssociatedAccount associatedAccount;
		/**
		 * Stored on the item as a string through Types.toString.
		 */
		public final boolean isImported;

		private Setup(
				@NonNull String uri,
				@NonNull String displayName,
				@Nullable Image image,
				@Nullable AssociatedAccount associatedAccount,
				boolean isImported)
		{
			this.uri = uri;
			this.displayName = displayName;
			this.image = image;
			this.associatedAccount = associatedAccount;
			this.isImported = isImported;
		}

		/**
		 * Clearing first matters because the portrait and the account are written only when
		 * present. Without it, a setup with no image or no account would keep the item's previous
		 * ones.
		 */
		public void applyTo(QuickDialItem item)
		{
			clearSetup(item);

			item.mergeValue(URI, uri, MergeableNodeAttributes.gui());
			item.mergeValue(DISPLAY_NAME, displayName, MergeableNodeAttributes.gui());

			if (image != null)
			{
				item.mergeValue(PORTRAIT, image.getFileId(), MergeableNodeAttributes.gui());
				item.mergeValue(PORTRAIT_EXT, image.getFileExtension(), MergeableNodeAttributes.gui());
			}

			if (associatedAccount != null)
			{
				// Stores the account id plus one flag per scope, and a scope missing from the set
				// stores false.
				item.setAssociatedAccount(associatedAccount.account.getId());
				item.useAssociatedAccountForBlf(associatedAccount.hasScope(AssociatedAccount.Scope.Blf));
				item.useAssociatedAccountForCalls(associatedAccount.hasScope(AssociatedAccount.Scope.Calls));
			}

			item.mergeValue(
				IMPORTED,
				Types.toString(isImported),
				MergeableNodeAttributes.gui());
		}

		/**
		 * Image and account come back null when the stored file gives no Uri or the stored account
		 * id matches no account.
		 */
		public static Setup getFrom(QuickDialItem item)
		{
			return new Builder()
					.setUri(item.getUri())
					.setDisplayName(item.getDisplayName())
					.setImage(getImage(item))
					.setAccount(getAssociatedAccount(item))
					.setImported(item.isImported())
					.build();
		}

		/**
		 * clearSetup reads nothing from the snapshot, so the Setup built here serves only as the
		 * receiver of the call.
		 */
		public static void clearFor(QuickDialItem item)
		{
			getFrom(item).clearSetup(item);
		}

		public static class Builder
		{
			/**
			 * These defaults (empty uri and name, no image, no account, not imported) let build()
			 * succeed even when no setter was called.
			 */
			@NonNull
			private String uri = "";
			@NonNull
			private String displayName = "";
			@Nullable
			private Image image = null;
			@Nullable
			private AssociatedAccount account = null;
			private boolean isImported = false;

			public Builder setUri(@NonNull String uri)
			{
				this.uri = uri;
				return this;
			}

			public Builder setDisplayName(@NonNull String displayName)
			{
				this.displayName = displayName;
				return this;
			}

			public Builder setImage(@Nullable Image image)
			{
				this.image = image;
				return this;
			}

			public Builder setAccount(@Nullable AssociatedAccount account)
			{
				this.account = account;
				return this;
			}

			public Builder setImported(boolean imported)
			{
				isImported = imported;
				return this;
			}

			public Setup build()
			{
				return new Setup(uri, displayName, image, account, isImported);
			}
		}

		/**
		 * Copies every field, so a caller can change a few and build a modified Setup, as the
		 * import and undo code do.
		 */
		public Builder toBuilder()
		{
			return new Builder()
					.setUri(uri)
					.setDisplayName(displayName)
					.setImage(image)
					.setAccount(associatedAccount)
					.setImported(isImported);
		}

		/**
		 * Turns off both account flags before removing the account, then writes an empty string to
		 * every key that applyTo sets.
		 */
		private void clearSetup(QuickDialItem item)
		{
			QuickDialUtil.clearImage(item);
			item.useAssociatedAccountForBlf(false);
			item.useAssociatedAccountForCalls(false);
			item.removeAssociatedAccount();

			item.mergeValue(URI, "", MergeableNodeAttributes.gui());
			item.mergeValue(DISPLAY_NAME, "", MergeableNodeAttributes.gui());
			item.mergeValue(PORTRAIT, "", MergeableNodeAttributes.gui());
			item.mergeValue(PORTRAIT_EXT, "", MergeableNodeAttributes.gui());
			item.mergeValue(IMPORTED, "", MergeableNodeAttributes.gui());
		}

		@Nullable
		private static Image getImage(QuickDialItem item)
		{
			// When storage gives a null Uri for this path, the item is treated as having no
			// portrait.
			File file = SoftphoneGuiContext
					.instance()
					.pathFromId(item.getFileId(), item.getFileExt());

			Uri uri = FileStorageManager.getInstance().getUri(file);

			return uri != null ? new Image(uri) : null;
		}

		@Nullable
		private static AssociatedAccount getAssociatedAccount(QuickDialItem item)
		{
			// Only the BLF and call flags set on the item become scopes. An unknown account id
			// gives null rather than an account with no scopes.
			return AccountExt
					.findAccount(item.getAssociatedAccount())
					.map(info ->
					{
						Set<AssociatedAccount.Scope> scopes = new HashSet<>();

						if (item.usesAssociatedAccountForBlf())
							scopes.add(AssociatedAccount.Scope.Blf);

						if (item.usesAssociatedAccountForCalls())
							scopes.add(AssociatedAccount.Scope.Calls);

						return new AssociatedAccount(info, scopes);
					})
					.orElse(null);
		}
	}

	class AssociatedAccount
	{
		public final AccountExt.AccountInfo account;
		@NonNull
		public final Set<Scope> scopes;

		@Nullable
		public static AssociatedAccount getDefault()
		{
			// Uses an empty scope set, and returns null when no default account exists.
			return getDefault(new Scope[]{});
		}

		@Nullable
		public static AssociatedAccount getDefault(Scope... scopes)
		{
			// Set.of throws on duplicate or null scopes, so each scope may be passed only once,
			// and the resulting set cannot be changed.
			return AccountExt.findDefaultAccount()
				.map(info -> new AssociatedAccount(
					info,
					Set.of(scopes)
				))
				.orElse(null);
		}

		public AssociatedAccount(AccountExt.AccountInfo account, @NonNull Set<Scope> scopes)
		{
			this.account = account;
			this.scopes = scopes;
		}

		public boolean hasScope(Scope scope)
		{
			return scopes.contains(scope);
		}

		public enum Scope
		{
			Blf,
			Calls,
		}
	}

	/**
	 * The constructor is private, so instances come from saveImage copies of a bitmap or a picked
	 * image, or from getFrom for a stored file.
	 */
	class Image
	{
		private final Uri uri;

		@NonNull
		public static Image createFromBitmap(@NonNull Bitmap bitmap)
		{
			return new Image(QuickDialUtil.saveImage(bitmap));
		}

		/**
		 * Returns null when saveImage yields null, rather than wrapping a null Uri.
		 */
		@Nullable
		public static Image createFromImageUri(@NonNull Uri imageUri)
		{
			return Optional.ofNullable(QuickDialUtil.saveImage(imageUri))
				.map(Image::new)
				.orElse(null);
		}

		private Image(Uri uri)
		{
			this.uri = uri;
		}

		public Uri getUri()
		{
			return uri;
		}

		public String getFileName()
		{
			return Optional.ofNullable(FileUtil.getFileNameFromUri(AndroidUtil.getContext(), getUri()))
				.orElse("");
		}

		/**
		 * This is the value stored under PORTRAIT. It is empty when no file name can be resolved
		 * from the Uri.
		 */
		public String getFileId()
		{
			return Optional.ofNullable(FileUtil.getFileNameFromUri(AndroidUtil.getContext(), getUri()))
				.map(FileUtil::getFileNameWithoutExtension)
				.orElse("");
		}

		public String getFileExtension()
		{
			return FileUtil.getFileExtension(getUri());
		}
	}

	/**
	 * A source-only marker with no members, discarded at compile time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@interface QuickDialEditMode
	{
	}
}

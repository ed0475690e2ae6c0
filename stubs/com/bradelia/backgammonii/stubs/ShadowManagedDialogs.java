/*
 * Stand-in for the platform's managed dialogs (Activity.showDialog), for running the app under
 * Robolectric. Robolectric's own version neither builds a dialog's views before onPrepareDialog nor
 * prepares a dialog again each time it is shown; the platform does both, and the app relies on it.
 * It is not part of the app.
 */
package com.bradelia.backgammonii.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity
{
	@RealObject
	private Activity iActivity;

	private final Map<Integer, Dialog> iDialogs = new HashMap<Integer, Dialog>();

	@Implementation
	protected void showDialog(int aId)
	{
		showDialog(aId, null);
	}

	@Implementation
	protected boolean showDialog(int aId, Bundle aArgs)
	{
		Dialog dialog = iDialogs.get(aId);
		if (dialog == null)
		{
			// Unlike the platform, this stub ignores aArgs and calls only onCreateDialog(int) and
			// onPrepareDialog(int, Dialog), never their Bundle overloads.
			dialog = ReflectionHelpers.callInstanceMethod(iActivity, "onCreateDialog", ClassParameter.from(int.class, aId));
			if (dialog == null) return false;
			ReflectionHelpers.callInstanceMethod(Dialog.class, dialog, "dispatchOnCreate", ClassParameter.from(Bundle.class, null));
			iDialogs.put(aId, dialog);
		}
		ReflectionHelpers.callInstanceMethod(iActivity, "onPrepareDialog", ClassParameter.from(int.class, aId), ClassParameter.from(Dialog.class, dialog));
		dialog.show();
		return true;
	}

	@Implementation
	protected void dismissDialog(int aId)
	{
		Dialog dialog = iDialogs.get(aId);
		if (dialog == null) throw new IllegalArgumentException("no dialog with id " + aId + " was ever shown");
		dialog.dismiss();
	}

	@Implementation
	protected void removeDialog(int aId)
	{
		Dialog dialog = iDialogs.remove(aId);
		if (dialog != null) dialog.dismiss();
	}
}

/*
 * Hosts one VMHFragment screen, built by reflection from a class name and argument bundle kept in
 * this fragment's own arguments. onAttach creates that child, adds it to R.id.content under the
 * tag "child0" in the same fragment manager, and starts listening to back stack changes; onDetach
 * undoes both. Whenever the stack changes or this root is shown again, the fragment whose tag
 * matches the current back stack depth gets its title and list refreshed. That lookup follows the
 * "child" + depth tags that VMHFragment.openFragment assigns.
 */
package vmh.fragment.general;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fr.ag2r.serviceclient.R;

import vmh.MainActivity;

public class RootFragment extends Fragment implements FragmentManager.OnBackStackChangedListener {
	public static RootFragment newInstance(VMHFragment fragment)
	{
		return newInstance(fragment.getClass().getName(), fragment.getArguments());
	}

	public static RootFragment newInstance(String className)
	{
		return newInstance(className, new Bundle());
	}

	/**
	 * The target's own arguments are nested whole under "args", beside its class name, so onAttach
	 * can hand them to the child unchanged.
	 */
	public static RootFragment newInstance(String className, Bundle args)
	{
		RootFragment fragment = new RootFragment();
		Bundle rootArgs = new Bundle();
		rootArgs.putString("className", className);
		rootArgs.putBundle("args", args);
		fragment.setArguments(rootArgs);
		return fragment;
	}

	public RootFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.root_fragment, null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Clears every item, so the root itself contributes no options.
		menu.clear();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// Only the first attach builds the child; a root that is attached again adds the same
		// instance. The named class must be a VMHFragment with a public no-argument constructor,
		// or the exception is only printed.
		if (fragment == null) {
			try {
				fragment = (VMHFragment)Class
						.forName(getArguments().getString("className"))
						.newInstance();
				fragment.setArguments(getArguments().getBundle("args"));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		getFragmentManager().addOnBackStackChangedListener(this);

		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.add(R.id.content, fragment, "child0");
		trans.commit();
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Pairs with the add in onAttach, so a detached root stops receiving back stack changes
		// and leaves no screen of its own behind; a later attach can add the same one again.
		getFragmentManager().removeOnBackStackChangedListener(this);
		getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
	}

	@Override
	public void onBackStackChanged()
	{
		// The cast requires the host activity to be a MainActivity.
		updateChild();
		((MainActivity)getActivity()).checkCookies();
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if (!hidden) {
			updateChild();
		}
	}

	private void updateChild()
	{
		FragmentManager fm = getFragmentManager();
		// At depth n the visible screen carries the tag "child" + n: with no back stack entries it
		// is the base "child0", and after two openFragment calls it is "child2". The menu is
		// invalidated even when no fragment matches.
		VMHFragment fragment = (VMHFragment)fm.findFragmentByTag("child" + fm.getBackStackEntryCount());
		getActivity().supportInvalidateOptionsMenu();

		if (fragment == null) {
			return;
		}

		fragment.updateTitle();
		fragment.refresh();
	}

	public VMHFragment fragment;
}

/*
 * Keeps a named navigation state in step with the child fragment back stack. Each forward step
 * replaces ViewIds.fragment_container and pushes an entry named after the state, and popping reads
 * the state back from the top entry's name. Subclasses supply the states, the initial state, a map
 * from a state to the state backward toggling returns to, and a theme. onCreate checks these, and
 * onCreateView sets up the themed inflater and the child manager that every navigation call uses.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class StateNavigationFragment extends Fragment implements Toggleable {

    /**
     * Set by calling the abstract getStateTag from this constructor, so a subclass's version runs
     * before that subclass's own field initializers.
     */
    protected final String stateTag;

    private List stateList;
    /**
     * Keys are states and values are the states isToggled unwinds to; replaced in onCreate by
     * getBackNavigationMap2.
     */
    private Map backNavigationMap;
    private String initialState;
    private String currentState;
    private Context attachedContext;

    /**
     * Assigned in onCreateView and used unchecked by backNavigate, forwardNavigateToState,
     * isToggled and the lookups, so none of them may run before the view is created.
     */
    private FragmentManager fragmentManager;

    public StateNavigationFragment() {
        stateTag = getStateTag();
        backNavigationMap = new HashMap();
    }

    /**
     * Each map entry must join two different states that are both listed, so an entry from "b" to
     * "b" fails. The initial state itself is not checked against the list.
     */
    private void validateStates() {
        if (initialState == null) {
            throw new IllegalStateException("State returned by getInitialState() should not be null");
        } else if (stateList == null) {
            throw new IllegalStateException("State returned by getStates() should not be null");
        } else if (backNavigationMap == null) {
            throw new IllegalStateException("State returned by getBackNavigationMap() should not be null");
        } else {
            final Set<Map.Entry<String, String>> backNavigationSet = backNavigationMap.entrySet();
            for (final Map.Entry<String, String> backNavigationEntry : backNavigationSet) {
                final String fromState = backNavigationEntry.getKey();
                final String toState = backNavigationEntry.getValue();
                if (TextUtils.equals(fromState, toState)) {
                    throw new IllegalStateException(" From and to states can't be the same");
                } else if (!stateList.contains(fromState)) {
                    throw new IllegalStateException("From state [" + fromState + "] isn't in the stateList");
                } else if (!stateList.contains(toState)) {
                    throw new IllegalStateException("To state [" + toState + "] isn't in the stateList");
                }
            }
        }
    }

    /**
     * onCreate restores this value from the "CurrentState" key.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        new StringBuilder().append("onSaveInstanceState [").append(this).append("]");
        super.onSaveInstanceState(outState);
        outState.putString("CurrentState", currentState);
    }

    protected abstract String getStateTag();

    protected abstract List getStates2();

    protected abstract Map getBackNavigationMap2();

    protected abstract String getInitialState2();

    protected abstract int getThemeResId();

    /**
     * Pops one entry at once and reports whether there was one. The state becomes the new top
     * entry's name, or the initial state on an empty stack. With [a, b], one call pops b and
     * leaves state a.
     */
    protected final boolean backNavigate() {
        new StringBuilder().append("backNavigate from [").append(currentState).append("]");
        boolean wasFragmentPopped = false;
        if (fragmentManager.getBackStackEntryCount() > 0) {
            wasFragmentPopped = true;
            fragmentManager.popBackStackImmediate();
            final int backStackCount = fragmentManager.getBackStackEntryCount();
            if (backStackCount > 0) {
                currentState = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
            } else {
                currentState = initialState;
            }
        }
        return wasFragmentPopped;
    }

    protected final void forwardNavigateToState(final String newState, final Fragment fragment) {
        // Ignores the initial state and unlisted states. The state names both the fragment tag and
        // the back-stack entry, which the pop paths read back; commit runs later, but currentState
        // changes at once.
        if (!TextUtils.equals(newState, initialState)) {
            if (stateList.contains(newState)) {
                new StringBuilder().append("forwardNavigateToState [").append(newState).append("] from [").append(currentState).append("]");
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(ViewIds.fragment_container, fragment, newState);
                fragmentTransaction.addToBackStack(newState);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                fragmentTransaction.commit();
                currentState = newState;
            }
        }
    }

    protected final String getCurrentState() {
        return currentState;
    }

    /**
     * Returns the fragments the child manager currently holds, not back-stack entries.
     */
    protected final List getBackStackFragments() {
        return fragmentManager.getFragments();
    }

    protected final Fragment findFragmentByTag(final String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }

    protected final Context getAttachedContext() {
        return attachedContext;
    }

    @Override
    public void onAttach(final Context context) {
        new StringBuilder().append("onAttach [").append(this).append("]");
        super.onAttach(context);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        new StringBuilder().append("onCreate [").append(this).append("]");
        super.onCreate(savedInstanceState);
        initialState = getInitialState2();
        // A saved bundle overrides the initial state with its "CurrentState" value.
        currentState = initialState;
        if (savedInstanceState != null) {
            currentState = savedInstanceState.getString("CurrentState");
        }
        stateList = getStates2();
        backNavigationMap = getBackNavigationMap2();
        validateStates();
    }

    @Override
    public final boolean isToggled() {
        // Pops until the top entry equals the map's target for the starting top entry, or the
        // stack is empty. With [a, b, c] and c mapped to a, it pops c and b, leaves state a and
        // returns false. An unmapped top or a target never found empties the stack. True means the
        // stack ended empty, including when it was empty to begin with.
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 0) {
            final String currentTag = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
            final String previousTag = (String) backNavigationMap.get(currentTag);
            boolean isDone = false;
            while (!isDone) {
                fragmentManager.popBackStackImmediate();
                backStackCount = fragmentManager.getBackStackEntryCount();
                if (backStackCount > 0) {
                    currentState = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
                    if (TextUtils.equals(currentState, previousTag)) {
                        isDone = true;
                    }
                } else {
                    currentState = initialState;
                }
                if (backStackCount <= 0) {
                    isDone = true;
                }
            }
        }
        return backStackCount == 0;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        new StringBuilder().append("onCreateView [").append(this).append("]");
        fragmentManager = getChildFragmentManager();
        final int themeResId = getThemeResId();
        final Context parentContext = inflater.getContext();
        // The subclass theme is layered over the inflater's context; that wrapper is both the
        // inflater source and getAttachedContext's value.
        final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(parentContext, themeResId);
        attachedContext = contextThemeWrapper;
        final String serviceName = "layout_inflater";
        final Object layoutInflaterObj = contextThemeWrapper.getSystemService(serviceName);
        final LayoutInflater themedInflater = (LayoutInflater) layoutInflaterObj;
        // forwardNavigateToState expects ViewIds.fragment_container inside this layout.
        final int layoutResId = ResourceIdsSetOne.state_navigation_fragment;
        return themedInflater.inflate(layoutResId, container, false);
    }

    @Override
    public void onDetach() {
        new StringBuilder().append("onDetach [").append(this).append("]");
        super.onDetach();
    }

}

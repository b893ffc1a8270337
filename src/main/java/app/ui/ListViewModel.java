/*
 * Keeps a list's scroll offset in a ViewModel, starting at zero.
 */
package app.ui;

import androidx.lifecycle.ViewModel;

public class ListViewModel extends ViewModel {
    public int scrollOffset = 0;
}

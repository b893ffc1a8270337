package app.mediabrowser;

import android.os.Bundle;

import com.solrovia.garrabex.StringResourceIds;

import app.ui.ListItemConfig;
import util.StringUtils;
import app.util.SectionLetters;

public abstract class AbsSectionedBrowserFragment extends AbsMediaBrowserFragment {
    private String sectionLetters;

    // Walks back from the given section to the first item whose title starts with
    // that section's letter; section 0 matches titles starting with a digit.
    @Override
    public int getPositionForSection2(int secondarySectionIndex) {
        // A section with no matching title falls back to the nearest earlier section that has one.
        for (int j = secondarySectionIndex; j >= 0; j--) {
            for (int i = 0; i < getItemCount(); i++) {
                String sectionTitle = getSectionTitle(i);
                // Section 0 is matched against digits 0–9 rather than sectionLetters.charAt(0).
                if (j == 0) {
                    for (int k = 0; k <= 9; k++) {
                        if (SectionLetters.matches(String.valueOf(sectionTitle.charAt(0)), String.valueOf(k))) {
                            return i;
                        }
                    }
                } else {
                    if (SectionLetters.matches(String.valueOf(sectionTitle.charAt(0)), String.valueOf(sectionLetters.charAt(j)))) {
                        return i;
                    }
                }
            }
        }
        // If no section up to the requested one matches, the list jumps to the top.
        return 0;
    }

    @Override
    public int getSectionForPosition2(int position) {
        // Every position reports section 0.
        return 0;
    }

    @Override
    public Object[] getSections2() {
        // One section per character of sectionLetters, which is null until onCreate runs.
        String[] sections = new String[sectionLetters.length()];
        for (int i=0; i<sectionLetters.length(); i++)
            sections[i] = String.valueOf(sectionLetters.charAt(i));
        return sections;
    }

    @Override
    protected boolean isMultiTypeList() {
        return true;
    }

    public String getSectionTitle(int position) {
        // A null item or empty title becomes " ", which keeps charAt(0) in the search loop from
        // throwing.
        ListItemConfig listItemWidget = getItemAt(position);
        String sectionTitle = listItemWidget == null ? null : String.valueOf(listItemWidget.getTitle());
        if (StringUtils.isEmpty(sectionTitle)) {
            sectionTitle = " ";
        }
        return sectionTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, before any section lookup can use it.
        sectionLetters = getResources().getString(StringResourceIds.sectionIndexLetters);
    }
}

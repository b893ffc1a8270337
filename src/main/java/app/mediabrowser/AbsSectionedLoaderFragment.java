package app.mediabrowser;

import android.os.Bundle;

import com.solrovia.garrabex.StringResourceIds;

import app.ui.ListItemConfig;
import util.StringUtils;
import app.util.SectionLetters;

public abstract class AbsSectionedLoaderFragment extends AbsMediaLoaderFragment {
    private String sectionLetters;

    /**
     * A null item or empty title becomes a single space, so callers can take charAt(0) without an
     * index exception.
     */
    public String getSectionTitle(int position) {
        ListItemConfig listItemWidget = getItemAt(position);
        String sectionTitle = listItemWidget == null || listItemWidget.getTitle() == null ? null : String.valueOf(listItemWidget.getTitle());
        if (StringUtils.isEmpty(sectionTitle)) {
            sectionTitle = " ";
        }
        return sectionTitle;
    }

    @Override
    public int getSectionForPosition2(int position) {
        return 0;
    }

    @Override
    public Object[] getSections2() {
        // One section per character of sectionLetters. This needs onCreate to have run first, or
        // sectionLetters is null.
        String[] sections = new String[sectionLetters.length()];
        for (int i=0; i<sectionLetters.length(); i++)
            sections[i] = String.valueOf(sectionLetters.charAt(i));
        return sections;
    }

    // Walks back from the given section to the first item whose title starts with
    // that section's letter; section 0 matches titles starting with a digit.
    @Override
    public int getPositionForSection2(int section) {
        for (int j = section; j >= 0; j--) {
            for (int i = 0; i < getItemCount(); i++) {
                String sectionTitle = getSectionTitle(i);
                // Section 0 is matched against digits 0–9, so the first character of
                // sectionLetters is never compared itself.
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
        // Falls back to the top when neither this section nor any earlier one matches.
        return 0;
    }

    @Override
    protected boolean isMultiTypeList() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded in onCreate, so the section methods must not run before it.
        sectionLetters = getResources().getString(StringResourceIds.sectionIndexLetters);
    }
}

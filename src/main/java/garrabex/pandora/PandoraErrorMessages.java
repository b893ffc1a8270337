package garrabex.pandora;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.pandora.PandoraStatus;

/**
 * Error texts of the Pandora dialogs, indexed by the ordinal of their PandoraStatus: each entry is
 * the status name in words, e.g. "skip limit reached" for GARRABEX_PANDORA_SKIP_LIMIT_REACHED.
 */
public class PandoraErrorMessages {

    public static final List errorMessages = new ArrayList();

    static {
        for (PandoraStatus status : PandoraStatus.values()) {
            String words = status.name().replace("GARRABEX_PANDORA_", "").replace("REQ_ERROR_", "").replace('_', ' ');
            errorMessages.add(words.toLowerCase(Locale.ROOT));
        }
    }

    private PandoraErrorMessages() {
    }
}

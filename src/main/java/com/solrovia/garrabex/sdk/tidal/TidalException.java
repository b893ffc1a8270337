package com.solrovia.garrabex.sdk.tidal;

/**
 * Also serves as an out-parameter: GarraBexTidalSDKJNI hands an instance to each native call instead
 * of throwing one. Both fields stay null until set.
 */
public class TidalException extends Exception{

    private Error mError;
    private TidalResult mTidalErrorEnum;


    public Error getError() {
        return mError;
    }

    public TidalResult getErrorEnum() {
        return mTidalErrorEnum;
    }

    public void setError(Error error) {
        mError = error;
    }

    public void setErrorEnum(TidalResult tidalErrorEnum){
        mTidalErrorEnum = tidalErrorEnum;
    }

    /**
     * Maps through TidalResult.fromValue rather than indexing values(), unlike the ordinal setters
     * in Playback.
     */
    public void setErrorEnum(int tidalError){
        mTidalErrorEnum = TidalResult.fromValue(tidalError);
    }
}

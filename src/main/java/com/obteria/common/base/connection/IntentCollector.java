package com.obteria.common.base.connection;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the Intents that DialogHandler appends on its looper.
 */
class IntentCollector {
    /**
     * A plain, unsynchronized list; reading it from another thread needs its own coordination.
     */
    final List<Intent> intents = new ArrayList<Intent>();
}

/*
 * The file-list entry under the name the app's gateway uses.
 */
package com.evmevel.sdk

typealias EvmeVelFileInfo = EvmeVelFileEntry

/*
 * Exposes a static, Java-callable suspend call that builds a SizeQuery from the given context and
 * returns its confirm result for the request.
 */
package com.evmerex.sizebutton

import android.content.Context
import com.evmerex.sizequeryandroid.SizeQuery
import com.evmerex.sizequeryandroid.model.ConfirmRequest
import com.evmerex.sizequeryandroid.model.ConfirmResponseErrors

class EvmerexApi {
    companion object {
        @JvmStatic
        suspend fun confirm(context: Context, request: ConfirmRequest): ConfirmResponseErrors? {
            return SizeQuery(context = context).confirm(request)
        }
    }
}

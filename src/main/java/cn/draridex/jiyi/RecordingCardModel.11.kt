/*
 * Carries out commands sent to a recording card and keeps the UI state flow in step with the
 * card's replies. The action method first checks preconditions against the current state. It then
 * sends the command through the gateway and updates state from the reply: recording state, serial,
 * binding, recording info, file lists and a final setting check. Display-language changes take
 * extra steps. A completion closure is kept in finishLanguageOnRestart while the command is in
 * flight, and it only takes effect if the connection epoch, device address, account owner and
 * setup serial still match the values captured when the command began.
 */
package cn.draridex.jiyi

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import com.evmevel.sdk.RecordingCardDisplayLanguage
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RecordingCardModel(application: Application) : AndroidViewModel(application) {
    companion object {
        /**
         * Added to elapsed realtime once the card accepts a language command; the resulting
         * deadline is stored in languageRestartUntil.
         */
        private const val LanguageRestartGraceMillis = 10_000L
    }

    /**
     * Holds a closure that finishes the language change, only while a LANGUAGE command is being
     * sent; it is cleared afterward whether the command succeeds or throws.
     */
    private var finishLanguageOnRestart:(()->Unit)?=null
    /**
     * Captured at the start of action and compared again in completeLanguageChange; any difference
     * makes the completion do nothing.
     */
    private var languageConnectionEpoch=0L
    /**
     * Cancelled and joined before a language command is sent, so that this job has finished before
     * the command goes out.
     */
    private var languageReadJob:Job?=null
    /**
     * Zero means no window is open; it is reset to zero before each language command and set to
     * now plus the grace period once the card accepts.
     */
    private var languageRestartUntil=0L
    /**
     * Holds the action whose command is being sent, and is null at every other time.
     */
    private var pendingCardAction:CardAction?=null
    internal lateinit var gateway:RecordingCardGateway
    internal val mutable=MutableStateFlow(CardUiState())
    val state: StateFlow<CardUiState> = mutable.asStateFlow()
    /**
     * Sent with every command; binding answers are compared against it.
     */
    private lateinit var uid:ByteArray
    internal lateinit var completedRecordings:CardRecordingImport
    private lateinit var languageHistory: CardDisplayLanguageHistory

    /**
     * Runs one card command. value carries a setting or a language index, name is passed through
     * to the gateway, and languageSuggestion marks a language taken from the setup's suggestion
     * rather than picked by the user.
     */
    fun action(
        action: CardAction,
        value:Int,
        name:String,
        languageSuggestion:Boolean
    ){
        // Chooses the failure string resource passed to run: record actions, settings and delete
        // each have their own, and all other actions pass 0.
        val mismatch= when(action){
            CardAction.START,
            CardAction.STOP,
            CardAction.PAUSE,
            CardAction.RESUME->R.string.card_record_action_failed
            CardAction.NOISE,
            CardAction.SEGMENT,
            CardAction.LED,
            CardAction.USB,
            CardAction.VOICE,
            CardAction.SCREEN,
            CardAction.LANGUAGE,
            CardAction.TIME->R.string.card_setting_failed
            CardAction.DELETE->R.string.card_delete_failed
            else->0
        }
        run(failure=mismatch){
            // The setup, owner, epoch and address are captured before any suspension, so
            // completeLanguageChange can tell whether they changed while the command ran.
            val originalSetup=state.value.languageSetup
            val owner=if(action==CardAction.LANGUAGE)
                AccountSession.scopedName(getApplication<Application>(),"card-display-language")
            else ""
            val epoch=languageConnectionEpoch
            val address=state.value.device?.address
            // A transfer in progress blocks every action.
            if(state.value.transfer!=null)throw IllegalStateException(text(R.string.card_operation_failed))
            // Starting or resuming on the card is refused while RecordingState reports that
            // recording or preparation is under way.
            if((action==CardAction.START||action==CardAction.RESUME)&&
                    (RecordingState.state.value.isRecording||RecordingState.state.value.isPreparing
                ))throw IllegalStateException(
                    text(R.string.audio_capture_busy)
                )
            if(action==CardAction.LANGUAGE){
                if(originalSetup!=null&&originalSetup.owner!=owner)
                    throw IllegalStateException(text(R.string.card_state_unknown))
                // A suggested language passes only when a setup exists for this owner,
                // languageHistory has no entry for that owner and serial, and value equals the
                // suggestion id. For example, suggestion id 3 with value 3 and no history passes,
                // while value 4 throws.
                if(languageSuggestion&&(
                        originalSetup==null ||
                            originalSetup.owner!=owner ||
                            languageHistory.last(
                                owner,
                                originalSetup.serial
                            )!=null||value!=originalSetup.suggestion.id
                        )
                ){
                    throw IllegalStateException(
                        text(R.string.card_setting_not_applied)
                    )
                }
                // require throws IllegalArgumentException when value is outside the tag indices.
                require(
                    value in
                        CardDisplayLanguages.tags.indices
                )
                if(state.value.needsRebind||state.value.unbindPending)throw IllegalStateException(text(R.string.card_binding_other))
                // A null info also fails here, because null is not equal to 0.
                if(!state.value.connected||state.value.info?.recording!=0||state.value.capturing)throw IllegalStateException(text(R.string.card_stop_before_change))
            }
            if(action==CardAction.USB){
                if(state.value.info==null)
                    throw IllegalStateException(
                        text(R.string.card_state_unknown)
                    )
                if(state.value.info?.recording!=0||state.value.capturing)
                    throw IllegalStateException(
                        text(R.string.card_stop_before_change)
                    )
            }
            // Unbind is handled entirely by sendUnbind and skips the rest of the flow, including
            // the completion message.
            if(action==CardAction.UNBIND){
                if(state.value.info?.recording!=0)throw IllegalStateException(text(R.string.card_stop_before_change))
                sendUnbind()
                return@run
            }
            // A null info counts as not stopped, so these actions need a known recording state of
            // 0.
            if(action in setOf(
                    CardAction.BIND,
                    CardAction.DELETE,
                    CardAction.FORMAT,
                    CardAction.RESET,
                    CardAction.UNBIND
                ) && state.value.info?.recording!=0)throw IllegalStateException(text(R.string.card_stop_before_change))
            if(action==CardAction.FORMAT){
                formatStorage()
                return@run
            }
            // A non-zero binding answer is accepted only when its first 16 bytes equal uid.
            if(action==CardAction.BIND){
                val read=gateway.command(CardAction.BIND_INFO)
                // An all-zero answer means the card is not bound yet.
                if(
                    read.indexOfFirst{it!=0.toByte()}>=0 &&
                        !read.take(16).toByteArray().contentEquals(uid)
                )
                    throw IllegalStateException(
                        text(R.string.card_binding_other)
                    )
            }
            if(action==CardAction.START){
                if(state.value.info?.recording!=0)throw IllegalStateException(text(R.string.card_state_unknown))
            }
            // The identities of files already on the card are passed to completedRecordings.begin
            // together with the trimmed name draft; STOP later passes the new file list to
            // captureCompleted.
            if(action==CardAction.START){
                synchronizer.consumeLastSavedPath()
                val before=gateway.files()
                state.value.device?.let{
                    completedRecordings.begin(
                        it.address,
                        before.map(::recordingIdentity),
                        RecordingNameDraft.read(getApplication<Application>()).trim(),
                        true
                    )
                }
            }
            if(action==CardAction.LANGUAGE){
                languageReadJob?.cancelAndJoin()
            }
            // Returns silently if any of these has changed since the command began: the
            // connection, the epoch, the device address, the scoped owner or the setup serial.
            // Otherwise it shows the new language and asks languageHistory to record the attempt.
            // A refusal clears the message and throws the save-failed text.
            fun completeLanguageChange(){
                if(
                    !state.value.connected ||
                        epoch!=languageConnectionEpoch ||
                        address!=state.value.device?.address ||
                        owner!=AccountSession.scopedName(
                            getApplication<Application>(),
                            "card-display-language"
                        ) ||
                        originalSetup?.serial!=state.value.languageSetup?.serial
                ){
                    return
                }
                mutable.value=state.value.copy(
                    displayLanguage=value,
                    message=text(R.string.card_operation_complete),
                    messageRes=R.string.card_operation_complete
                )
                // Without an original setup, only the displayed language and the message are
                // updated.
                originalSetup?.let{setup ->
                    if(
                        !languageHistory.accepted(
                            owner,
                            setup.serial,
                            value,
                            expectSuccess=!languageSuggestion,
                            recordAttempt=true
                        )
                    ){
                        mutable.value=state.value.copy(message="",messageRes=0)
                        error(text(R.string.card_language_save_failed))
                    }
                    refreshDisplayLanguageSetup()
                }
            }
            pendingCardAction=action
            if(action==CardAction.LANGUAGE){
                // The old deadline is cleared, and the hook is installed before sending so that it
                // exists for the whole command.
                languageRestartUntil=0
                finishLanguageOnRestart={ completeLanguageChange() }
            }
            val code:ByteArray
            try{
                code=gateway.command(action,value,name,uid)
                if(action==CardAction.LANGUAGE){
                    // Acceptance only confirms that the card received the command.
                    if(!RecordingCardDisplayLanguage.accepted(code)){
                        throw IllegalStateException(
                            text(R.string.card_setting_not_applied)
                        )
                    }
                    languageRestartUntil=SystemClock.elapsedRealtime()+
                        LanguageRestartGraceMillis
                    // The card may answer before its display has switched,
                    // so a differing report is read once more shortly afterward.
                    var reported=queryDisplayLanguage()
                    // For example, if 2 is requested and the card first reports 1, it is read
                    // again after 250 ms; a null second read keeps 1.
                    if(reported!=null&&reported!=value){
                        delay(250)
                        reported=queryDisplayLanguage()?:reported
                    }
                    // A differing settled report is written to state before throwing, so the UI
                    // shows what the card actually uses.
                    val unexpectedSettledReport=reported!=null&&reported!=value
                    if(unexpectedSettledReport){
                        mutable.value=state.value.copy(
                            displayLanguage=reported
                        )
                        throw IllegalStateException(
                            text(R.string.card_setting_not_applied)
                        )
                    }
                    completeLanguageChange()
                }
            }catch(error:Throwable){
                pendingCardAction=null
                finishLanguageOnRestart=null
                throw error
            }
            pendingCardAction=null
            finishLanguageOnRestart=null
            // The language change was already finished by completeLanguageChange, so the generic
            // refresh and message are skipped.
            if(action==CardAction.LANGUAGE)return@run
            // The name draft is consumed only after the start command has succeeded.
            if(action==CardAction.START)RecordingNameDraft.consume(getApplication<Application>())
            if(action==CardAction.START)recordingMetadata()
            // Reflect the new recording state in the UI right away.
            val states=when(action){
                CardAction.START,CardAction.RESUME->1
                CardAction.PAUSE->2
                CardAction.STOP->0
                else->null
            }
            if(
                states!=null
            ){
                val model=state.value
                mutable.value=withCardRecordingClock(
                    model,
                    states,
                    SystemClock.elapsedRealtime(),
                    action==CardAction.START
                ).copy(info=model.info?.copy(recording=states))
            }
            when(action){
                CardAction.SN->updateSerial(code)
                // The binding is read back after BIND and must equal uid over its whole length,
                // not just the 16-byte prefix checked earlier.
                CardAction.BIND, CardAction.BIND_INFO->{
                    val bound=gateway.command(CardAction.BIND_INFO)
                    if(action==CardAction.BIND&&!bound.contentEquals(uid))
                        throw IllegalStateException(
                            text(R.string.card_setting_not_applied)
                        )
                    updateBinding(bound)
                }
                // Layout of the reply: byte 0 is the mode, bytes 1 to 14 are an ASCII name with
                // NULs trimmed, bytes 15 to 18 are a big-endian elapsed value (00 00 01 2C gives
                // 300), and byte 19 is a type kept only if it is 0 or 1. If the reply is too
                // short, these default to "", 0 and null. recordType is cleared when the mode is
                // 0.
                CardAction.RECORD_INFO->{
                    val parsed=code
                    check(parsed.isNotEmpty())
                    val mode=cardRecordingStateFrom15(parsed[0].toInt() and 0xFF)
                    val cardName=if(parsed.size>=15)String(parsed.copyOfRange(1,15),Charsets.US_ASCII).trim('\u0000') else ""
                    val elapsed=if(parsed.size>=19)parsed.copyOfRange(15,19).fold(0L){total,next->(total shl 8)or(next.toLong()and 0xFF)} else 0L
                    val pausedType=if(parsed.size>=20)(parsed[19].toInt() and 0xFF).takeIf{it in 0..1} else null
                    mutable.value=state.value.copy(recordingName=cardName,recordingElapsed=elapsed,info=state.value.info?.copy(recording=mode),recordType=if(mode==0)null else pausedType?:state.value.recordType)
                }
                else->{}
            }
            // Info is refreshed after most actions; reset and the read-only queries are excluded.
            if(state.value.connected&&action !in setOf(CardAction.RESET,CardAction.RECORD_INFO,CardAction.SN,CardAction.BIND_INFO))refreshInfo()
            // The file list is reloaded after STOP and DELETE, but only DELETE reconciles the
            // files through synchronizer.
            if(state.value.connected&&action in setOf(CardAction.STOP,CardAction.DELETE)){
                val files=gateway.files()
                mutable.value=state.value.copy(files=files,filesChecked=true)
                if(action!=CardAction.STOP){
                    state.value.device?.address?.let{deviceAddress->
                        synchronizer.reconcileFiles(deviceAddress,files)
                    }
                }
            }
            if(action==CardAction.STOP){
                importCompletedRecordings()
                state.value.device?.let{
                    completedRecordings.captureCompleted(
                        it.address,
                        state.value.files.map(::recordingIdentity)
                    )
                }
            }
            // A setting that does not match gets one retry, with refreshed info after 250 ms; a
            // second mismatch throws.
            if(!matchesSetting(action,value)){
                delay(250)
                refreshInfo()
                if(!matchesSetting(action,value))throw IllegalStateException(text(R.string.card_setting_not_applied))
            }
            // The completion message is set only after every check above has passed.
            mutable.value=state.value.copy(
                message=text(R.string.card_operation_complete),
                messageRes=R.string.card_operation_complete
            )
        }
    }

}

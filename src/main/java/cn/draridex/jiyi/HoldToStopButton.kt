/*
 * A recording stop button that calls its stop callback only after a two-second press and hold,
 * while keyboard and accessibility users confirm with a single action instead. One float progress
 * state is shared between the press gesture coroutine, which advances it every frame, and the draw
 * modifier, which reads it to stroke that fraction of an outline. The outline path starts at top
 * centre, sits 1.5 dp outside the bounds, runs clockwise around both round ends, and is drawn as
 * seven stacked translucent strokes from 16 down to 4 dp. A one-shot vibration runs during the
 * hold and is cancelled through endVibration on completion, release, cancellation and disposal.
 */
package cn.draridex.jiyi

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The pointer handler is keyed only on enabled, so onStop is read through rememberUpdatedState to
 * reach the latest lambda. Each press launches a fill loop that sets progress to elapsed uptime
 * over 2000 ms, clamped to 0..1 (500 ms gives 0.25), and calls onStop once it reaches 1. A release
 * before then cancels the fill and shows the hint, and the finally block always stops vibration
 * and zeroes progress. Enter, Space and D-pad centre call onConfirmStop on key up and are consumed
 * only while enabled, and the accessibility click also calls onConfirmStop without any hold.
 */
@Composable
fun HoldToStopButton(modifier: Modifier = Modifier,enabled:Boolean=true,onConfirmStop:()->Unit,onStop:()->Unit,){val context=LocalContext.current;val vibrator=remember(context){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)context.getSystemService(VibratorManager::class.java)?.defaultVibrator else @Suppress("DEPRECATION")context.getSystemService(Context.VIBRATOR_SERVICE)as?Vibrator};DisposableEffect(vibrator){onDispose{endVibration(vibrator)}};val progress=remember{mutableFloatStateOf(0f)};val currentOnStop by rememberUpdatedState(onStop);val label=stringResource(R.string.recording_hold_stop);val confirmLabel=stringResource(R.string.stop_recording);fun holdToStopShowHint(){TopToast.show(label)};val currentShowHint by rememberUpdatedState(::holdToStopShowHint);val onKey=remember(enabled,onConfirmStop){{event:KeyEvent->when(event.key){Key.Enter,Key.NumPadEnter,Key.Spacebar,Key.DirectionCenter->{if(enabled&&event.type==KeyEventType.KeyUp)onConfirmStop();enabled}else->false}}};val clearSemantics:SemanticsPropertyReceiver.()->Unit=remember(label,enabled,confirmLabel,onConfirmStop){{role=Role.Button;contentDescription=label;if(enabled)onClick(label=confirmLabel){onConfirmStop();true}else disabled()}}
    // Holding fills an outline around the pill over two seconds; an early release shows a hint.
    Box(modifier.heightIn(min=48.dp).alpha(if(enabled) 1f else 0.38f).onKeyEvent(onKey).focusable(enabled=enabled).clearAndSetSemantics(clearSemantics).pointerInput(enabled){if(!enabled)return@pointerInput;detectTapGestures(onPress={coroutineScope{var completed=false;val fill=launch{progress.floatValue=0f;runCatching{if(vibrator?.hasVibrator()==true)vibrator.vibrate(VibrationEffect.createOneShot(2000L,VibrationEffect.DEFAULT_AMPLITUDE))};val start=SystemClock.uptimeMillis();while(progress.floatValue<1f)withFrameNanos{progress.floatValue=((SystemClock.uptimeMillis()-start)/2000f).coerceIn(0f,1f)};completed=true;endVibration(vibrator);currentOnStop()};try{val released=tryAwaitRelease();fill.cancel();if(released&&!completed)currentShowHint()}finally{endVibration(vibrator);fill.cancel();progress.floatValue=0f}}})}.padding(vertical=4.dp).background(recorderDanger,CircleShape).drawWithContent{drawContent();if(progress.floatValue>0f){val sw=1.5.dp.toPx();val left=-sw;val right=size.width+sw;val bottom=size.height+sw;val radius=(bottom-left)/2;val path=Path().apply{moveTo(size.width/2,left);lineTo(right-radius,left);arcTo(Rect(right-2*radius,left,right,bottom),-90f,180f,false);lineTo(radius+left,bottom);arcTo(Rect(left,left,2*radius+left,bottom),90f,180f,false);lineTo(size.width/2,left)};val m=PathMeasure().apply{setPath(path,false)};val seen=Path().also{m.getSegment(0f,m.length*progress.floatValue,it)};for(w in 16 downTo 4 step 2)drawPath(seen,adaptiveColor(Color(0xFFFF1744)).copy(alpha=0.075f),style=Stroke(w.dp.toPx(),cap=StrokeCap.Round))}},Alignment.Center){Row(Modifier.padding(horizontal=6.dp,vertical=6.dp),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.CenterVertically){Icon(painterResource(R.drawable.ic_record_stop),null,Modifier.size(20.dp),tint=Color.White)
            // The 6 dp gap and the row's 6 dp padding set the pill's width around the icon and
            // label unless the caller's modifier fixes a size.
            Spacer(Modifier.width(6.dp))
            // This visible label uses a different string from the announced one.
            // clearAndSetSemantics on the Box drops the semantics of its children, so screen
            // readers read the contentDescription and not this text.
            Text(stringResource(R.string.recording_hold_stop_label),color=Color.White,fontSize=12.sp,textAlign=TextAlign.Center,lineHeight=14.sp)}}}

/**
 * runCatching discards any exception thrown by cancel, and a null vibrator does nothing. That lets
 * the button call this several times for one press, including when nothing is vibrating.
 */
private fun endVibration(vibrator:Vibrator?)=runCatching{vibrator?.cancel()}

/*
 * Builds the setup panel of the target-test comparison dialog. When a result exists it hands off
 * to the result view; otherwise it tears down the previous setup tree and custom-number editor. It
 * then registers one content slot per setting button, card or section, and describes the form from
 * measured label widths. It mounts everything as a UI tree on a fresh root panel and reports
 * geometry and state through `observe`. Typed custom text and the settings scroll offset carry
 * over between rebuilds, while bindings, visuals and recorded values are reset each time. Slots
 * must match the form description before mounting, and bounds can be read only after mounting.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.LabelAPI
import com.fs.starfarer.api.ui.PositionAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiInputAdmission
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.api.ui.UiTrees
import calvavo.game.ui.NativeControls
import calvavo.game.ui.parent
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.controls.SelectionOutline
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.controls.TextInputControl
import calvavo.ui.dialogs.SelectionDialogs
import calvavo.ui.layout.DialogLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.NumberDialogLayout
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

class TargetTestRefitDialog(
  internal val draft: TargetTestComparison,
  private val result: TargetTestComparisonResult?,
  private val error: String?,
  internal val inputSurface: UIComponentAPI?,
  internal val observe: (String, Map<String, Any?>) -> Unit,
) {
  /**
   * Mounted setup tree. It is closed and replaced on every rebuild, and its "settings" scroll
   * offset is saved into `setupOffset` first.
   */
  internal var setupTree: UiTreeHandle? = null
  /**
   * Scroll offset of the "settings" region, kept across rebuilds and restored once the new tree is
   * mounted.
   */
  private var setupOffset = 0f
  /**
   * Button bindings of the current panel. They are disabled and cleared at the start of each
   * rebuild.
   */
  internal val bindings = mutableListOf<Binding>()
  /**
   * Replaced with an empty group on each rebuild, so outlines from the previous panel are dropped.
   */
  private var selectionVisuals = SelectionVisualGroup<Pair<Boolean, Boolean>>()
  internal val currentValues = mutableListOf<Triple<LabelAPI, TargetTestCustomParameter, Float>>()
  internal val selectors = SelectionDialogs()
  /**
   * When non-null, the rebuild adds the "custom-editor" component for this parameter and tells the
   * form view an editor is open.
   */
  private var customParameter: TargetTestCustomParameter? = null
  /**
   * Live text field of the custom editor. Its text is copied into `customText` before it is closed
   * on rebuild.
   */
  internal var customInput: TextInputControl? = null
  /**
   * Switches the editor paragraph to the invalid-value message and the negative-change colour.
   */
  private var customError = false
  /**
   * Text typed into the custom editor, used to reseed the new input after a rebuild.
   */
  private var customText = ""
  /**
   * Root of the mounted setup panel. It is assigned only after mounting and all bounds lookups
   * succeed.
   */
  internal var panel: CustomPanelAPI? = null
  private val reportGeometry = mutableListOf<Map<String, Any>>()
  /**
   * Read by the tree owner: content counts as active only while this is false.
   */
  internal var closed = false
  /**
   * When set, takes precedence over `error` and the readiness messages in the description's status
   * line.
   */
  private var notice: String? = null

  /**
   * START and CLOSE are queued when the mounted tree reports the "start" and "close" actions.
   */
  enum class Action {
    START,
    CLOSE,
    REPEAT,
    SETUP,
  }

  /**
   * Queued by the custom editor's Apply and Cancel buttons and by the text input's submit and
   * cancel callbacks.
   */
  private enum class CustomAction {
    APPLY,
    CANCEL,
  }

  /**
   * Rebuilds the whole panel for a screen of the given size. With no result, it replaces any
   * earlier setup tree with a newly mounted one.
   */
  private fun buildContent(width:Float,height:Float){
    // A finished result takes over completely, so no setup state is torn down or rebuilt in that
    // case.
    if(result!=null){buildResult(width,height);return}
    // The text is saved before closing so the new `TextInputControl` below starts with what the
    // user had typed.
    customInput?.let{customText=it.text;it.close()};customInput=null
    // The offset must be read before `close`. It is restored only after the new tree mounts.
    setupTree?.let{tree->tree.scrollOffset("settings")?.let{setupOffset=it}};setupTree?.close();setupTree=null
    val metrics=ResponsiveMetrics.forScreen(width,height); val frame=DialogLayout.frame(width,height,metrics)
    // Old buttons are disabled before the list is cleared, so controls of the previous panel stop
    // taking presses.
    bindings.forEach{it.button.isEnabled=false};selectionVisuals=SelectionVisualGroup();bindings.clear();currentValues.clear();reportGeometry.clear()
    // `slots` keeps insertion order and is keyed by form leaf id. `intents` collects the selection
    // outlines of cards and buttons. `root` is late-initialised because the plugin object must
    // exist before the panel is created.
    val intents=ArrayList<SelectionOutline.Binding>(); val slots=LinkedHashMap<String,UiExternalContent>(); lateinit var root:CustomPanelAPI
    // The only plugin callback with behaviour is `buttonPressed`, which forwards any non-null
    // button id to `enqueue`. Rendering, input and advance are no-ops.
    val plugin=object:CustomUIPanelPlugin{
      override fun positionChanged(position:PositionAPI?){}; override fun renderBelow(alphaMult:Float){}; override fun render(alphaMult:Float){}
      override fun advance(amount:Float){}; override fun processInput(events:MutableList<InputEventAPI>?){}
      override fun buttonPressed(buttonId:Any?){buttonId?.let{enqueue(it)}}
    }; root=Global.getSettings().createCustom(frame.width,frame.height,plugin)
    root.position.setLocation(frame.x,frame.y)
    val a=draft.a; val b=draft.b; val single=draft.single
    // Body-font metrics used to measure every label width passed to the form view.
    val titleProbe=Typography.Metrics().get(Typography.font("body"))
    // Widest current-value label, so every value control can share one minimum width.
    val labelMinimumWidth=TargetTestCustomParameter.values().maxOf{titleProbe.width(currentValueText(it))}+LayoutDefinitions.nativeControlHorizontalInset*2f
    // Maps each option's slot id to the text its button will show, so the form can size buttons
    // before they exist. The keys follow the same id scheme as the buttons created below.
    val optionTexts=linkedMapOf(
      "ship-shield" to I18n.text("targetTest.setup.shieldButton"),
      "target-system" to I18n.text("targetTest.setup.modSystemButton"),
      "original-mount" to I18n.text("targetTest.setup.mountButton"),
      "player-control" to I18n.text("targetTest.setup.manualButton"),
      "air-count-mode" to I18n.text(if(draft.settings.airCountMode) "targetTest.setup.countButton" else "targetTest.setup.timeButton"),
      "saturation" to I18n.text(
        if(draft.profile.wing!=null){if(draft.settings.saturation) "targetTest.setup.doubleWing" else "targetTest.setup.singleWing"}
        else{if(draft.settings.saturation) "targetTest.setup.denseMissiles" else "targetTest.setup.singleMissile"}),
      "tail" to I18n.text("targetTest.setup.tailButton"),
    )
    // The waves option shows its current value and the custom label joined by a middle dot.
    optionTexts["custom-waves"]=currentValueText(TargetTestCustomParameter.WAVES)+" \u00b7 "+I18n.text("targetTest.custom.button")
    TargetTestTrajectory.available.forEach{optionTexts["trajectory-${it.name}"]=I18n.text(it.labelKey)}
    TargetTestTarget.values().forEach{optionTexts["target-${it.name}"]=I18n.text(it.labelKey)}
    TargetTestAttackAngle.values().forEach{optionTexts["angle-${it.name}"]=I18n.text(it.labelKey)}
    // Keys use the integer part, so a distance of 750f becomes "distance-750", matching the button
    // ids built later.
    TargetTestProfile.DISTANCES.forEach{optionTexts["distance-${it.toInt()}"]=it.toInt().toString()}
    TargetTestSettings.ARMOR_PRESETS.forEach{optionTexts["armor-${it.toInt()}"]=it.toInt().toString()}
    TargetTestSettings.EFFICIENCY_PRESETS.forEach{optionTexts["efficiency-$it"]=it.toString()}
    // A speed of 0 is labelled as native speed rather than "0".
    listOf(0f,200f,400f,600f).forEach{optionTexts["speed-${it.toInt()}"]=if(it==0f) I18n.text("targetTest.settings.nativeSpeed") else it.toInt().toString()}
    // In air-defense count mode, threat counts reuse the "duration-" keys. This matches the ids of
    // the threat-count buttons created further down.
    if(draft.profile.airDefense&&draft.settings.airCountMode){
      TargetTestSettings.THREAT_COUNTS.forEach{optionTexts["duration-$it"]=I18n.text("targetTest.air.count","count" to it)}
    }else{
      listOf(5,10,20).forEach{optionTexts["duration-$it"]=I18n.text("targetTest.refit.duration","value" to it)}
    }
    // Every custom-value option shares the same button text, so they all measure the same width.
    listOf("armor","efficiency","speed","distance","duration","count").forEach{optionTexts["custom-$it"]=I18n.text("targetTest.custom.button")}
    // Each width passed here is the measured text plus two native horizontal insets. For example,
    // text 60 wide with an inset of 8 gives 76.
    val formView=TargetTestSetupFormView.describe(
      TargetTestSetupView.settingsContentWidth(frame.width,metrics),
      ResponsiveMetrics.forScreen(width,height),
      TargetTestTarget.values().map{it.name},
      draft.profile,
      draft.target,
      draft.settings.mount!=null,
      draft.settings.saturation,
      draft.settings.airCountMode,
      customParameter!=null,
      labelMinimumWidth,
      draft.settings.trajectory.nativeAI,
      (TargetTestScenarioGroups.categories.map{I18n.text(it.first)}+I18n.text("targetTest.custom.button")).maxOf{titleProbe.width(it)}+LayoutDefinitions.nativeControlHorizontalInset*2f,
      optionTexts.mapValues{titleProbe.width(it.value)+LayoutDefinitions.nativeControlHorizontalInset*2f},
    )
    // The editor component exists only while a custom parameter is being edited.
    customParameter?.let{parameter->
      component(slots,intents,plugin,"custom-editor"){form,rect,context->
        val holder=form.createUIElement(rect.width,rect.height,false)
        // Shows either the allowed range or the invalid-input message, with the parameter name,
        // lower bound for this draft, maximum and integer-or-number wording.
        NativeControls.paragraph(holder,I18n.text(if(customError) "targetTest.custom.invalid" else "targetTest.custom.range",
          "name" to I18n.text(parameter.key),
          "min" to parameter.lower(draft),
          "max" to parameter.maximum,
          "integer" to I18n.text(if(parameter.integer) "targetTest.custom.integer" else "targetTest.custom.number")),
          color=if(customError) UiPalette.detailChange(-1) else UiPalette.reportValue())
        // The inline layout receives `heightSoFar` so the input row sits below the paragraph. The
        // Apply and Cancel widths come from their button text plus insets.
        val inputHeight=TargetTestSpacing.controlHeight(metrics); val editor=NumberDialogLayout.inline(rect.width,rect.height,holder.heightSoFar,inputHeight,TargetTestSpacing.contentGap,Typography.measure(I18n.text("targetTest.custom.apply"),"button")+LayoutDefinitions.nativeControlHorizontalInset*2f,Typography.measure(I18n.text("targetTest.custom.cancel"),"button")+LayoutDefinitions.nativeControlHorizontalInset*2f)
        // The last two callbacks tie the input's activity to the tree context's `isActive`.
        customInput=TextInputControl(form,editor.input.width,editor.input.height,customText,metrics,16,false,
          {enqueue(CustomAction.APPLY)},{enqueue(CustomAction.CANCEL)},{context.isActive()},{context.isActive()})
        // Registers the input with the tree context under the editor key, so its cleanup is
        // handled with the component.
        context.deferCleanup("custom-editor",checkNotNull(customInput))
        // The input is placed on the form itself, so the slot rect's offset is added. The buttons
        // go into `holder`, which is placed at the rect origin below, so their coordinates stay
        // holder-relative.
        customInput!!.panel.position.inTL(rect.x+editor.input.x,rect.y+editor.input.y)
        NativeControls.actionButton(holder,I18n.text("targetTest.custom.apply"),CustomAction.APPLY,editor.apply.width,editor.apply.height).position.inTL(editor.apply.x,editor.apply.y)
        NativeControls.actionButton(holder,I18n.text("targetTest.custom.cancel"),CustomAction.CANCEL,editor.cancel.width,editor.cancel.height).position.inTL(editor.cancel.x,editor.cancel.y)
        form.addUIElement(holder).inTL(rect.x,rect.y)
      }
    }
    section(slots,intents,plugin,"scenario-title","targetTest.setup.scenario",level=1)
    // Each category button selects the category's representative profile. It shows as selected
    // when the current profile falls in the same category.
    TargetTestScenarioGroups.categories.forEach{(key,representative)->
      button(root,slots,intents,plugin,"category-$key",I18n.text(key),TargetTestComparison.Command.Profile(representative)){
        TargetTestScenarioGroups.category(draft.profile)==TargetTestScenarioGroups.category(representative)
      }
    }
    // Target slots shown depend on the current profile.
    TargetTestScenarioGroups.customSlots(draft.profile).forEach{targetSlot(root,intents,slots,plugin,it)}
    TargetTestScenarioGroups.visibleGroups(draft.profile).forEach{(key,profiles)->
      section(slots,intents,plugin,key,key,level=2)
      profiles.forEach{profile->
        val id="profile-${profile.name}"
        // Profile cards capture `root` and `intents` so they can add their own selection outlines.
        component(slots,intents,plugin,id){form,rect,context->profileCard(form,rect,context,profile,id,width,height,root,intents)}
      }
    }
    section(slots,intents,plugin,"conditions-title","targetTest.setup.conditions",level=1)
    // Target kinds are offered only for the SUSTAINED profile. The `visible` lambda repeats the
    // condition so it can be re-evaluated later.
    if(draft.profile==TargetTestProfile.SUSTAINED){
      section(slots,intents,plugin,"target-title","targetTest.setup.targets")
      TargetTestTarget.values().forEach{kind->
        button(root,slots,intents,plugin,"target-${kind.name}",I18n.text(kind.labelKey),TargetTestComparison.Command.Target(kind),
          visible={draft.profile==TargetTestProfile.SUSTAINED}){draft.target==kind}
      }
    }
    if(!draft.profile.airDefense&&draft.profile!=TargetTestProfile.SUSTAINED){
      button(root,slots,intents,plugin,"ship-shield",I18n.text("targetTest.setup.shieldButton"),TargetTestComparison.Command.ShipShield,
        visible={!draft.profile.airDefense&&draft.profile!=TargetTestProfile.SUSTAINED},
        hint=I18n.text("targetTest.settings.shipShield")){draft.settings.shipShield}
    }
    // Any failure while resolving the variant or hull counts as not modded. Only the two listed
    // source ids are treated as base game.
    if(draft.profile.supportsTargetSystem){
      // Target systems from other mods than the base game get a warning instead of the plain hint.
      val modSystem=runCatching{TargetTestShipVariants.resolve(draft.profile.variant).hullSpec.sourceMod?.id}.getOrNull()
        ?.let{it!="starsector"&&it!="__calvavo_vanilla__"}?:false
      button(root,slots,intents,plugin,"target-system",I18n.text(if(modSystem) "targetTest.setup.modSystemButton" else "targetTest.setup.systemButton"),TargetTestComparison.Command.TargetSystem,
        hint=I18n.text(if(modSystem) "targetTest.settings.modTargetSystemWarning" else "targetTest.settings.targetSystem"),
        color=if(modSystem) UiPalette.detailChange(-1) else UiPalette.accent()){draft.settings.targetSystem}
    }
    // Armor presets apply only to SUSTAINED runs against a non-STRUCTURE target.
    if(draft.profile==TargetTestProfile.SUSTAINED&&draft.target!=TargetTestTarget.STRUCTURE){
      section(slots,intents,plugin,"armor-title","targetTest.settings.armorShort")
      custom(root,slots,intents,plugin,TargetTestCustomParameter.ARMOR,"custom-armor")
      TargetTestSettings.ARMOR_PRESETS.forEach{value->
        val id="armor-${value.toInt()}"
        button(root,slots,intents,plugin,id,value.toInt().toString(),TargetTestComparison.Command.Armor(value),
          visible={draft.profile==TargetTestProfile.SUSTAINED&&draft.target!=TargetTestTarget.STRUCTURE}){draft.settings.armor==value}
      }
    }
    // Shield efficiency is offered only when the SUSTAINED target is SHIELD.
    if(draft.profile==TargetTestProfile.SUSTAINED&&draft.target==TargetTestTarget.SHIELD){
      section(slots,intents,plugin,"efficiency-title","targetTest.settings.efficiencyShort")
      custom(root,slots,intents,plugin,TargetTestCustomParameter.EFFICIENCY,"custom-efficiency")
      TargetTestSettings.EFFICIENCY_PRESETS.forEach{value->
        val id="efficiency-$value"
        button(root,slots,intents,plugin,id,value.toString(),TargetTestComparison.Command.Efficiency(value),
          visible={draft.profile==TargetTestProfile.SUSTAINED&&draft.target==TargetTestTarget.SHIELD}){draft.settings.shieldEfficiency==value}
      }
    }
    // Moving profiles get the flyby hull cards, a ship target slot and the trajectory choice.
    if(draft.profile.moving){
      section(slots,intents,plugin,"flyby-hull-title","targetTest.settings.flybyHull")
      TargetTestSettings.FLYBY_HULLS.forEach{hull->
        val id="flyby-hull-${hull.name}"
        component(slots,intents,plugin,id){form,rect,context->flybyHullCard(form,rect,context,hull,id,width,height,root,intents)}
      }
      targetSlot(root,intents,slots,plugin,TargetTestCatalogKind.SHIP,true)
      section(slots,intents,plugin,"trajectory-title","targetTest.settings.trajectory")
      TargetTestTrajectory.available.forEach{path->
        val id="trajectory-${path.name}"
        button(root,slots,intents,plugin,id,I18n.text(path.labelKey),TargetTestComparison.Command.Trajectory(path),
          hint=when(path){
            TargetTestTrajectory.AI_WAYPOINT->I18n.text("targetTest.trajectory.aiWaypointHint")
            TargetTestTrajectory.AI->I18n.text("targetTest.trajectory.aiHint")
            else->null
          }){draft.settings.trajectory==path}
      }
      // Speed choices are hidden for trajectories flagged `nativeAI`. A speed of 0 selects the
      // native speed.
      if(!draft.settings.trajectory.nativeAI){
        section(slots,intents,plugin,"speed-title","targetTest.settings.speed")
        custom(root,slots,intents,plugin,TargetTestCustomParameter.SPEED,"custom-speed")
        listOf(0f,200f,400f,600f).forEach{value->
          val id="speed-${value.toInt()}"
          button(root,slots,intents,plugin,id,if(value==0f) I18n.text("targetTest.settings.nativeSpeed") else value.toInt().toString(),TargetTestComparison.Command.Speed(value),
            visible={draft.profile.moving}){draft.settings.flybySpeed==value}
        }
      }
    }
    if(draft.settings.mount!=null){
      val mount=draft.settings.mount
      // The hint adds the mount's kind (turret or hardpoint), angle and arc on a second line.
      button(root,slots,intents,plugin,"original-mount",I18n.text("targetTest.setup.mountButton"),TargetTestComparison.Command.OriginalMount,
        visible={draft.settings.mount!=null},
        hint=I18n.text("targetTest.settings.originalMount")+'\n'+
          (if(mount==null) I18n.text("targetTest.settings.mountMissing")
          else I18n.text("targetTest.settings.mountInfo",
            "kind" to I18n.text(if(mount.turret) "targetTest.settings.turret" else "targetTest.settings.hardpoint"),
            "angle" to mount.angle,
            "arc" to mount.arc))){draft.settings.originalMount}
    }
    if(draft.profile.airDefense){
      section(slots,intents,plugin,"air-title","targetTest.setup.incoming",level=2)
      section(slots,intents,plugin,"air-scale-title","targetTest.air.saturation")
      section(slots,intents,plugin,"air-mode-title","targetTest.setup.endBy")
      // A waves value is editable only for missile threats with saturation on.
      if(draft.profile.wing==null&&draft.settings.saturation){
        custom(root,slots,intents,plugin,TargetTestCustomParameter.WAVES,"custom-waves")
      }
      button(root,slots,intents,plugin,"air-count-mode",I18n.text(if(draft.settings.airCountMode) "targetTest.setup.countButton" else "targetTest.setup.timeButton"),TargetTestComparison.Command.AirCountMode,
        hint=I18n.text(if(draft.settings.airCountMode) "targetTest.air.countHint" else "targetTest.air.timedHint")){draft.settings.airCountMode}
      button(root,slots,intents,plugin,"saturation",I18n.text(
          if(draft.profile.wing!=null){if(draft.settings.saturation) "targetTest.setup.doubleWing" else "targetTest.setup.singleWing"}
          else{if(draft.settings.saturation) "targetTest.setup.denseMissiles" else "targetTest.setup.singleMissile"}),TargetTestComparison.Command.Saturation,
        hint=I18n.text(when{
          // In timed mode the timed hint is shown whatever the wing setting, since the `when`
          // checks count mode first.
          !draft.settings.airCountMode->"targetTest.air.timedHint"
          draft.profile.wing!=null->"targetTest.air.saturationWings"
          else->"targetTest.air.saturationMissiles"
        })){draft.settings.saturation}
      section(slots,intents,plugin,"angle-title","targetTest.angle.title")
      TargetTestAttackAngle.values().forEach{angle->
        val id="angle-${angle.name}"
        button(root,slots,intents,plugin,id,I18n.text(angle.labelKey),TargetTestComparison.Command.AttackAngle(angle),
          visible={draft.profile.airDefense}){draft.attackAngle==angle}
      }
    }
    section(slots,intents,plugin,"distance-title","targetTest.setup.distance")
    section(slots,intents,plugin,"fire-title","targetTest.setup.firing",level=2)
    section(slots,intents,plugin,"stop-title","targetTest.setup.observation",level=2)
    custom(root,slots,intents,plugin,TargetTestCustomParameter.DISTANCE,"custom-distance")
    TargetTestProfile.DISTANCES.forEach{distance->
      val id="distance-${distance.toInt()}"
      button(root,slots,intents,plugin,id,distance.toInt().toString(),TargetTestComparison.Command.SelectDistance(distance),
        visible={draft.profile.acceptsDistance(distance)}){draft.distance==distance}
    }
    // Duration and tail apply unless the air-defense test ends by count. Count mode gets
    // threat-count buttons only for single missiles, and wings or saturation in count mode get
    // neither block.
    if(!draft.profile.airDefense||!draft.settings.airCountMode){
      custom(root,slots,intents,plugin,TargetTestCustomParameter.DURATION,"custom-duration")
      section(slots,intents,plugin,"duration-title","targetTest.setup.duration")
      listOf(5f,10f,20f).forEach{duration->
        val id="duration-${duration.toInt()}"
        button(root,slots,intents,plugin,id,I18n.text("targetTest.refit.duration","value" to duration.toInt()),TargetTestComparison.Command.SelectDuration(duration)){draft.seconds==duration}
      }
      section(slots,intents,plugin,"tail-title","targetTest.setup.tail")
      button(root,slots,intents,plugin,"tail",I18n.text("targetTest.setup.tailButton"),TargetTestComparison.Command.Tail,
        hint=I18n.text("targetTest.tail.option")+'\n'+I18n.text("targetTest.tail.skipped")){draft.observeTail}
    }else if(draft.profile.wing==null&&!draft.settings.saturation){
      custom(root,slots,intents,plugin,TargetTestCustomParameter.COUNT,"custom-count")
      section(slots,intents,plugin,"duration-title","targetTest.air.countTitle")
      TargetTestSettings.THREAT_COUNTS.forEach{count->
        val id="duration-$count"
        // Threat-count buttons reuse the "duration-" id prefix, matching the option text keys
        // built earlier.
        button(root,slots,intents,plugin,id,I18n.text("targetTest.air.count","count" to count),TargetTestComparison.Command.SelectThreatCount(count)){draft.settings.threatCount==count}
      }
    }
    button(root,slots,intents,plugin,"player-control",I18n.text("targetTest.setup.manualButton"),TargetTestComparison.Command.PlayerControl,
      hint=I18n.text("targetTest.settings.playerControl")){draft.settings.playerControl}
    // Every leaf the form describes must have exactly one registered slot and vice versa.
    // Otherwise this throws `IllegalStateException` before anything is mounted.
    check(slots.keys==formView.keys){"setup_bindings_do_not_match_form"}
    // The status line picks the first of: notice, error, unsupported draft, then the fixture
    // message chosen by the first sample's variant id.
    val description=TargetTestSetupView.description(0L,frame.width,metrics,
      I18n.text(if(single) "targetTest.refit.singleSetup" else "targetTest.refit.setupTitle"),
      I18n.text(if(single) "targetTest.refit.singleSummary" else "targetTest.refit.pair","a" to weaponName(a),"b" to weaponName(b))+
        (if(draft.settings.playerControl) " \u00b7 "+I18n.text("targetTest.player.mode") else ""),
      notice?:error?.let{I18n.text("targetTest.refit.failure","reason" to it)}?:
        if(!draft.ready) I18n.text("targetTest.refit.unsupported")
        else I18n.text(if(draft.confirm()?.samples?.firstOrNull()?.variantId=="calvavo_target_platform") "targetTest.refit.fixture" else "targetTest.refit.legacyFixture"),
      single,draft.ready,formView.root)
    // The workspace slot renders weapon slots and the compact theory into one non-scrolling
    // element sized to the budget. It then reports its dimensions and returns a lease of the
    // budget height.
    slots["workspace"]=object:UiExternalContent{
      override fun prepare(context:UiContentPreparation):UiContentLease{
        val cell=LayoutRect(0f,0f,context.budget.width,context.budget.height)
        val contentWidth=TargetTestRefitDialogLayout.workspaceContentWidth(cell.width)
        val content=context.surface.createUIElement(contentWidth,cell.height,false)
        renderWeaponSlots(content,contentWidth,context.surface,ResponsiveMetrics.forScreen(width,height),{context.isActive()},{enqueue(it)})
        reportRenderer().renderCompactSetupTheory(content,contentWidth,cell.height-content.heightSoFar)
        context.surface.addUIElement(content).inTL(0f,0f)
        observe("setup-workspace-content",mapOf(
          "width" to cell.width,
          "height" to cell.height,
          "contentWidth" to contentWidth,
          "nativeHorizontalInset" to LayoutDefinitions.nativeControlHorizontalInset,
          "contentHeight" to content.heightSoFar,
          "scrolling" to false))
        return TargetTestResultLease(context.budget.height)
      }
    }
    val treeBindings=UiTreeBindings(slots)
    val owner=object:UiTreeOwner{
      override fun isContentActive()=!closed
      // Input is blocked while a selection dialog is open or `nativeNumberOpen` is set.
      override fun inputAdmission()=if(!selectors.isOpen&&!nativeNumberOpen) UiInputAdmission.ALLOWED else UiInputAdmission.BLOCKED
      override fun action(value:UiTreeAction){
        // Only "start" and "close" are accepted. Any other action id throws
        // `IllegalStateException`.
        enqueue(when(value.actionId){
          "start"->Action.START
          "close"->Action.CLOSE
          else->throw IllegalStateException("unknown_setup_action:${value.actionId}")
        })
      }
    }
    // On mount failure, the cleanup handle carried by the exception is kept in `setupTree`, so the
    // next rebuild's `close` releases it before the failure propagates.
    setupTree=try{
      UiTrees.mount(root,UiBudget(0f,0f,frame.width,frame.height),description,owner,UiTreeDriveMode.NATIVE,treeBindings)
    }catch(failure:UiTreeMountException){
      setupTree=failure.cleanup
      throw failure
    }
    // Restoring at the tree's current revision puts the settings scroll back where it was before
    // the rebuild.
    setupTree?.let{it.restoreScrollOffset(it.revision(),"settings",setupOffset)}
    // `checkNotNull` throws if a known cell has no bounds in the mounted tree.
    val cells=TargetTestSetupView.cells.associateWith{key->
      val bounds=checkNotNull(setupTree?.boundsInRoot(key))
      LayoutRect(bounds.x,bounds.y,bounds.width,bounds.height)
    }
    val settingsBounds=checkNotNull(setupTree?.boundsInRoot("setup-form"))
    // Form leaf geometry relative to the settings form itself.
    val setupGeometry=formView.keys.associateWith{key->
      val bounds=checkNotNull(setupTree?.boundsInRoot(key))
      // Offsets are made relative to the form. A leaf at x 420 in a form starting at x 400 is
      // reported at x 20.
      LayoutRect(bounds.x-settingsBounds.x,bounds.y-settingsBounds.y,bounds.width,bounds.height)
    }
    panel=root
    // Reports how many selection outlines exist, how many are logically selected and how many
    // native buttons are checked.
    observe("setup-selection-visuals",mapOf(
      "profile" to draft.profile.name,
      "cards" to intents.size,
      "selectedCount" to intents.count{it.selected()},
      "nativeCheckedCount" to intents.count{it.button.isChecked},
      "selectedFillAlpha" to LayoutDefinitions.selectedCardFillAlpha,
      "selectedInnerInset" to LayoutDefinitions.selectedCardInset,
      "selectionVisual" to "foreground-outline",
      "idleBorder" to "shared-native-item-border"))
    // Snapshot of the panel's layout and draft settings. `roundCount` is 1 for a single-weapon
    // test and 2 for a comparison.
    observe("refit-setup-panel",mapOf(
      "a" to a,
      "b" to b,
      "single" to single,
      "roundCount" to if(single) 1 else 2,
      "ready" to draft.ready,
      "frame" to frame,
      "contentPadding" to metrics.contentPadding,
      "sidebarPadding" to metrics.padding,
      "inputSurface" to inputSurface?.javaClass?.name,
      "inputParent" to inputSurface?.parent?.javaClass?.name,
      "cells" to cells,
      "setupCells" to setupGeometry,
      "formLeafCount" to formView.keys.size,
      "setupStyle" to "sectioned-settings",
      "assembly" to "shared-ui-tree-form",
      "screenWidth" to width,
      "screenHeight" to height,
      "shipShield" to draft.settings.shipShield,
      "armor" to draft.settings.armor,
      "shieldEfficiency" to draft.settings.shieldEfficiency,
      "flybySpeed" to draft.settings.flybySpeed,
      "originalMount" to draft.settings.originalMount,
      "attackAngle" to draft.attackAngle.name,
      "profile" to draft.profile.name,
      "targetMode" to draft.target.name,
      "airValidity" to null,
      "distance" to draft.distance,
      "firingSeconds" to draft.seconds))
  }
}

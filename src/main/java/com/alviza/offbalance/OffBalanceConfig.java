/*
 * Defines the mod's two configuration specs with NeoForge's ModConfigSpec builder. One is a client
 * spec for tilted view and entity rendering. The other is a server spec for tilt-triggered
 * ragdolling, flailing, knockback, hit proxies, offline bodies, knockouts, death corpses, active
 * balance and the rules for leaving ragdoll mode. A static initializer runs each nested class's
 * constructor through Builder.configure, which passes in a fresh builder, lets the constructor
 * define every key between push and pop calls that name its TOML tables, and returns the filled
 * holder paired with the built spec. Other code reads each setting through a public value holder,
 * whose get() returns the value currently loaded from the file.
 */
package com.alviza.offbalance;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Only a static namespace: every field is final and set exactly once when the class initializes,
 * so both specs and all their value holders exist from the first time the class is touched.
 */
public final class OffBalanceConfig {
    /**
     * CLIENT_SPEC and CLIENT come from the same configure call, so each holder in CLIENT is bound
     * to a key of CLIENT_SPEC and of no other spec; SERVER_SPEC and SERVER are paired the same
     * way.
     */
    public static final ModConfigSpec CLIENT_SPEC;
    public static final Client CLIENT;
    public static final ModConfigSpec SERVER_SPEC;
    /**
     * Exposes the server-side settings; none of the holders here are read in this file, only
     * declared and defined.
     */
    public static final Server SERVER;

    static {
        // configure calls the Client constructor with the builder, then builds a spec from
        // everything that constructor defined; left is the populated Client, right is the finished
        // spec.
        Pair<Client, ModConfigSpec> client = new ModConfigSpec.Builder().configure(Client::new);
        CLIENT = client.getLeft();
        CLIENT_SPEC = client.getRight();

        // Uses a separate builder instance, so server keys end up in their own spec and never
        // share a table tree with the client's rendering keys.
        Pair<Server, ModConfigSpec> server = new ModConfigSpec.Builder().configure(Server::new);
        SERVER = server.getLeft();
        SERVER_SPEC = server.getRight();
    }

    /**
     * The private constructor keeps the class from being instantiated; all access goes through the
     * static fields.
     */
    private OffBalanceConfig() {}

    // --- Client ---

    public static final class Client {
        /**
         * Each holder below is assigned exactly once in the private constructor, which only
         * Builder.configure reaches, through the constructor reference in the static initializer.
         */
        public final ModConfigSpec.BooleanValue viewTilted;
        public final ModConfigSpec.BooleanValue entitiesTilted;
        /**
         * The 0.01 to 40 range keeps the half-life strictly positive; at the standard 20 ticks per
         * second the default of 3 ticks is 0.15 seconds and the maximum of 40 ticks is 2 seconds.
         */
        public final ModConfigSpec.DoubleValue smoothSpeed;

        private Client(ModConfigSpec.Builder builder) {
            // push opens the rendering table, so the keys defined next are stored as
            // rendering.viewTilted, rendering.entitiesTilted and rendering.smoothSpeed; the
            // comment given before push attaches to the table itself.
            builder.comment("Client rendering options").push("rendering");
            viewTilted = builder
                .comment("Tilt the player's view (and aim) to align with the sub-level they stand on.")
                .define("viewTilted", true);
            entitiesTilted = builder
                .comment("Render entities aligned to the surface normal of the sub-level they stand on.")
                .define("entitiesTilted", true);
            // defineInRange makes the spec validate the value in the file against 0.01..40 on
            // load, so a number outside that range is not accepted as written.
            smoothSpeed = builder
                .comment("View-tilt smoothing half-life, in ticks. Lower = snappier, higher = floatier.")
                .defineInRange("smoothSpeed", 3.0, 0.01, 40.0);
            // Closes the rendering table; every push in this file is matched by a pop before
            // configure builds the spec, or later keys would nest under the still-open table.
            builder.pop();
        }
    }

    // --- Server ---

    public static final class Server {
        // Ragdoll trigger
        public final ModConfigSpec.BooleanValue ragdollEnabled;
        /**
         * The base angle and its two modifiers are separate holders; this file only stores them
         * and computes no combined threshold. Base range is 0 to 90, each modifier 0 to 45.
         */
        public final ModConfigSpec.DoubleValue ragdollAngle;
        public final ModConfigSpec.DoubleValue standingStillAngleBonus;
        public final ModConfigSpec.DoubleValue sprintingAngleReduction;

        // Flailing
        public final ModConfigSpec.BooleanValue flailEnabled;
        /**
         * Multiplier from 0 to 10 with default 1; zero lies inside the range, so the spec accepts
         * a zero strength independently of flailEnabled.
         */
        public final ModConfigSpec.DoubleValue flailStrength;

        // Knockback / hits
        public final ModConfigSpec.BooleanValue knockbackEnabled;
        /**
         * Shove multiplier from 0 to 10, default 1; knockbackScaleWithDamage is a separate boolean
         * beside it, not part of this value.
         */
        public final ModConfigSpec.DoubleValue knockbackStrength;
        /**
         * Boolean with default true; it has no range, so only true or false passes validation.
         */
        public final ModConfigSpec.BooleanValue knockbackScaleWithDamage;

        // Ragdolled-player capabilities
        public final ModConfigSpec.BooleanValue attackWhileRagdolled;

        // Hurt proxy
        public final ModConfigSpec.BooleanValue hurtProxyEnabled;
        /**
         * Default true; read independently of hurtProxyEnabled, since each is its own holder under
         * the hurtProxy table.
         */
        public final ModConfigSpec.BooleanValue hurtProxyMobsTarget;
        /**
         * Distance in blocks, 0 to 1.5 with default 0.35; zero is allowed, giving padding of
         * nothing past the limbs.
         */
        public final ModConfigSpec.DoubleValue hurtProxyPadding;

        // Offline ragdolls
        public final ModConfigSpec.BooleanValue offlineRagdollEnabled;

        // Unconscious
        public final ModConfigSpec.BooleanValue knockoutInsteadOfDeath;
        /**
         * Fraction from 0 to 1 with default 0.5; both ends are inclusive, so 0 and 1 are both
         * valid settings.
         */
        public final ModConfigSpec.DoubleValue knockoutDamageFraction;
        /**
         * The lower bound of 0.5 means this value can never be configured to zero or below; the
         * upper bound is 1024.
         */
        public final ModConfigSpec.DoubleValue knockoutHealth;
        /**
         * Integer seconds from 0 to 3600, so at most one hour; 0 is inside the range and is the
         * value the description gives a special meaning.
         */
        public final ModConfigSpec.IntValue knockoutSeconds;
        /**
         * Fraction of maximum health from 0 to 1, default 0.5; like the other fractions here, both
         * ends are inclusive.
         */
        public final ModConfigSpec.DoubleValue wakeHealthFraction;
        /**
         * The three booleans below all default to true and sit in the unconscious table next to
         * the knockout values.
         */
        public final ModConfigSpec.BooleanValue unconsciousBlindness;
        public final ModConfigSpec.BooleanValue unconsciousInventoryAccess;
        public final ModConfigSpec.BooleanValue forceFeedEnabled;

        // Death corpses
        public final ModConfigSpec.BooleanValue deathCorpseEnabled;
        /**
         * Integer from 1 to 100 with default 5; the minimum of 1 means the spec never accepts zero
         * hits.
         */
        public final ModConfigSpec.IntValue deathCorpseHitsToDestroy;
        /**
         * Defaults to false, the only death-corpse option that starts off.
         */
        public final ModConfigSpec.BooleanValue deathCorpseSpawnEmpty;

        // Active balance
        public final ModConfigSpec.BooleanValue balanceEnabled;
        /**
         * Muscle scale from 0 to 6, default 1; the same 0..6 range and default are used by
         * legStrength and uprightAssist.
         */
        public final ModConfigSpec.DoubleValue balanceStrength;
        public final ModConfigSpec.DoubleValue legStrength;
        public final ModConfigSpec.DoubleValue uprightAssist;
        /**
         * Boolean that selects deck-relative balancing; the two tilt limits below are separate
         * doubles under the same balance table.
         */
        public final ModConfigSpec.BooleanValue deckRelativeBalance;
        /**
         * Hold and release tilts are each 0 to 90 degrees, with defaults of 10 and 40, and each
         * holder is range-checked on its own.
         */
        public final ModConfigSpec.DoubleValue deckHoldTiltDegrees;
        public final ModConfigSpec.DoubleValue deckReleaseTiltDegrees;
        /**
         * Defaults to false, so no telemetry is logged unless the server file turns it on.
         */
        public final ModConfigSpec.BooleanValue debugLogging;

        // Recovery / release gates
        public final ModConfigSpec.BooleanValue recoveryGateEnabled;
        /**
         * Integer ticks from 0 to 200: the default 20 is one second at 20 ticks per second, and
         * the maximum is ten seconds.
         */
        public final ModConfigSpec.IntValue releaseGraceTicks;
        /**
         * Lives directly in the recovery table rather than in one of its three subtables.
         */
        public final ModConfigSpec.BooleanValue restoreViewOnExit;
        public final ModConfigSpec.BooleanValue autoStandUpEnabled;
        /**
         * The stand-up holders up to standUpRelaunchMarginDegrees are defined inside
         * recovery.standUp.
         */
        public final ModConfigSpec.DoubleValue standUpMaxTiltDegrees;
        /**
         * Speed in m/s from 0 to 20, default 0.3; the matching dismount speed limit also spans 0
         * to 20.
         */
        public final ModConfigSpec.DoubleValue standUpMaxComSpeed;
        /**
         * Spin limits are in rad/s with a range of 0 to 60, both here and for dismountMaxSpin.
         */
        public final ModConfigSpec.DoubleValue standUpMaxSpin;
        /**
         * Consecutive ticks from 1 to 200; the default 10 is half a second at 20 ticks per second.
         */
        public final ModConfigSpec.IntValue standUpHoldTicks;
        public final ModConfigSpec.BooleanValue standUpRequireFloorStandable;
        /**
         * Margin from 0 to 45 degrees, default 2; it is only stored here and is applied elsewhere.
         */
        public final ModConfigSpec.DoubleValue standUpRelaunchMarginDegrees;

        /**
         * The holders down to dismountInstantInWater are defined inside recovery.manualDismount.
         */
        public final ModConfigSpec.BooleanValue manualDismountEnabled;
        public final ModConfigSpec.BooleanValue dismountRequireGrounded;
        /**
         * Unlike standUpMaxTiltDegrees, which stops at 90, this range goes to 180, and its default
         * is that maximum.
         */
        public final ModConfigSpec.DoubleValue dismountMaxTiltDegrees;
        public final ModConfigSpec.DoubleValue dismountMaxSpeed;
        public final ModConfigSpec.DoubleValue dismountMaxSpin;
        /**
         * Consecutive ticks from 1 to 400; the default 25 is 1.25 seconds at 20 ticks per second.
         */
        public final ModConfigSpec.IntValue dismountHoldTicks;
        public final ModConfigSpec.BooleanValue dismountInstantInWater;

        /**
         * The failsafe holders are defined inside recovery.failsafe.
         */
        public final ModConfigSpec.BooleanValue failsafeEnabled;
        /**
         * Integer seconds from 5 to 600, so at least five seconds and at most ten minutes; the
         * default 90 equals 1800 ticks.
         */
        public final ModConfigSpec.IntValue failsafeSeconds;
        public final ModConfigSpec.BooleanValue failsafeRequireConscious;

        /**
         * Each section pushes a table, defines its keys, then pops. recovery is the exception: it
         * stays open around the standUp, manualDismount and failsafe subtables, and the final pop
         * closes it.
         */
        private Server(ModConfigSpec.Builder builder) {
            // The keys from here to the next pop are stored as ragdoll.ragdollEnabled,
            // ragdoll.ragdollAngle and so on.
            builder.comment("Ragdoll-on-tilt options").push("ragdoll");
            ragdollEnabled = builder
                .comment("Force players into ragdoll when the sub-level they stand on tilts past the threshold.")
                .define("ragdollEnabled", true);
            // comment takes several strings, which become separate comment lines above the key in
            // the generated file.
            ragdollAngle = builder
                .comment(
                    "Base tilt angle, in degrees away from level, at which a WALKING player ragdolls.",
                    "Standing still raises this threshold; sprinting lowers it (see the values below)."
                )
                .defineInRange("ragdollAngle", 50.0, 0.0, 90.0);
            // The modifier ranges stop at 45, half the base range's maximum of 90.
            standingStillAngleBonus = builder
                .comment("Degrees ADDED to the threshold while standing still (harder to fall when planted).")
                .defineInRange("standingStillAngleBonus", 10.0, 0.0, 45.0);
            sprintingAngleReduction = builder
                .comment("Degrees SUBTRACTED from the threshold while sprinting (easier to fall when running).")
                .defineInRange("sprintingAngleReduction", 10.0, 0.0, 45.0);
            // Closes ragdoll before flail is pushed, so flail becomes a sibling table rather than
            // a child.
            builder.pop();

            // Text passed to comment before push describes the flail table as a whole rather than
            // any one key.
            builder.comment("Ragdoll flailing — limbs whip around while airborne, purely for juice").push("flail");
            flailEnabled = builder
                .comment(
                    "Make a conscious ragdolled player's arms and legs flail while airborne",
                    "(falling, or launched by an explosion). Unconscious players stay limp."
                )
                .define("flailEnabled", true);
            flailStrength = builder
                .comment(
                    "Overall strength of the flailing torque. Higher = wilder limbs.",
                    "First-guess default; tune to taste in-game."
                )
                .defineInRange("flailStrength", 1.0, 0.0, 10.0);
            // Closing here keeps knockback a top-level table.
            builder.pop();

            builder.comment("Knockback — hitting a ragdoll shoves it, and can knock it off balance").push("knockback");
            knockbackEnabled = builder
                .comment(
                    "Let a hit shove a ragdoll: the blow pushes the body the way it was swung and tips it",
                    "off its feet, based on which part was struck and from where. Works with plain vanilla",
                    "melee and with combat overhauls like Better Combat alike, with no hard dependency."
                )
                .define("knockbackEnabled", true);
            knockbackStrength = builder
                .comment(
                    "Overall strength of the shove. Higher = harder knockback and easier to topple.",
                    "First-guess default; tune to taste in-game."
                )
                .defineInRange("knockbackStrength", 1.0, 0.0, 10.0);
            // define with a boolean default creates a holder that validates as a boolean only.
            knockbackScaleWithDamage = builder
                .comment(
                    "Scale the shove by the damage dealt, so a heavy weapon knocks harder than a fist.",
                    "Disable for a fixed shove regardless of the weapon used."
                )
                .define("knockbackScaleWithDamage", true);
            // Closes knockback; the attacking table that follows holds a single key.
            builder.pop();

            builder.comment("What a ragdolled player can still do to everyone else").push("attacking");
            // The only option in this spec whose effect is described as off by default; the stored
            // default is false.
            attackWhileRagdolled = builder
                .comment(
                    "Let a ragdolled player keep swinging at things. Off by default: a body sprawled on",
                    "the floor has no business landing a sword hit, and combat overhauls like Better",
                    "Combat happily play the full attack animation and sound from down there. Blocks the",
                    "left-click attack itself (and left-click mining with it, which the ragdoll mod uses",
                    "that key for anyway); being hit, grabbing and dragging are untouched."
                )
                .define("attackWhileRagdolled", false);
            // Closes attacking before the hurtProxy section starts.
            builder.pop();

            builder.comment("Hurt proxy — keeps ragdolled players hittable by combat mods").push("hurtProxy");
            hurtProxyEnabled = builder
                .comment(
                    "Put an invisible stand-in hitbox on every active ragdoll, so weapon mods that",
                    "find targets by scanning for entities (Better Combat and friends) can hit a",
                    "ragdolled player. Vanilla reaches a ragdoll by clicking its part blocks, which",
                    "those mods never do — without this, going ragdoll makes you immune to them.",
                    "Damage is passed straight to the player: PVP rules, armour and hit-immunity",
                    "frames all still apply."
                )
                .define("hurtProxyEnabled", true);
            // Another independent boolean; turning off hurtProxyEnabled does not change the value
            // stored here.
            hurtProxyMobsTarget = builder
                .comment(
                    "Send mobs that go for a ragdolled player at the body itself, so they walk to",
                    "where it actually lies and can land a blow on it — a ragdolled player's own",
                    "entity is a half-millimetre speck parked at their anchor, which mobs struggle",
                    "to reach. Whether a mob is willing to attack you at all is untouched; this only",
                    "redirects one it already chose. Pursuit is handed back when you stand up, so",
                    "going ragdoll is not a way to shake off a chase."
                )
                .define("hurtProxyMobsTarget", true);
            hurtProxyPadding = builder
                .comment(
                    "How far, in blocks, the stand-in hitbox reaches past the body's limbs.",
                    "Higher = easier to hit a sprawled body, but sloppier around it."
                )
                .defineInRange("hurtProxyPadding", 0.35, 0.0, 1.5);
            // Closes hurtProxy; offlineRagdoll, next, also holds only one key.
            builder.pop();

            builder.comment("Offline ragdolls — a logged-off player's body stays behind as a lootable ragdoll").push("offlineRagdoll");
            offlineRagdollEnabled = builder
                .comment(
                    "When a player logs out, leave their body in the world as an unconscious ragdoll that",
                    "other players can loot (right-click to open its inventory, shift to grab everything).",
                    "When the player logs back in they return to the body with whatever inventory is left.",
                    "Compatible with Curios. Turning this off stops NEW offline ragdolls from being created;",
                    "any already left behind are still returned to their owner on login, so nothing is lost."
                )
                .define("offlineRagdollEnabled", true);
            // Closes offlineRagdoll before the larger unconscious section begins.
            builder.pop();

            // A comment can span several strings before push; this one describes the unconscious
            // table, which holds eight keys.
            builder.comment(
                "Unconsciousness — being knocked out cold instead of killed, and what others",
                "can do to a body that is out cold (loot it, feed it)."
            ).push("unconscious");
            knockoutInsteadOfDeath = builder
                .comment(
                    "A blow that would kill a player, but is small relative to their maximum health,",
                    "knocks them out instead of killing them: they stay alive as a limp, unconscious",
                    "ragdoll. A player who is ALREADY unconscious always dies for real, whatever the",
                    "damage — so finishing someone off still works. Damage types that bypass",
                    "invulnerability (/kill, the void) always kill too."
                )
                .define("knockoutInsteadOfDeath", true);
            // The description's worked figure, 10 damage at 20 max health, matches this holder's
            // default fraction of 0.5.
            knockoutDamageFraction = builder
                .comment(
                    "How big the killing blow may be, as a fraction of the victim's MAXIMUM health,",
                    "to knock out rather than kill. Measured on the damage actually taken, after armor,",
                    "enchantments, resistance and absorption. 0.5 = a hit of up to half your max health",
                    "(10 damage at 20 max health) knocks you out; anything bigger kills outright."
                )
                .defineInRange("knockoutDamageFraction", 0.5, 0.0, 1.0);
            knockoutHealth = builder
                .comment(
                    "Health a knocked-out player is left on (they were on zero). Kept low so they are",
                    "still one hit from death while they lie there."
                )
                .defineInRange("knockoutHealth", 1.0, 0.5, 1024.0);
            // IntValue rather than DoubleValue, so only whole seconds validate.
            knockoutSeconds = builder
                .comment(
                    "How long a knocked-out player stays unconscious before coming to on their own.",
                    "0 = never wake up by themselves (they stay down until something else wakes them,",
                    "e.g. /offbalance unconscious <player> false)."
                )
                .defineInRange("knockoutSeconds", 30, 0, 3600);
            wakeHealthFraction = builder
                .comment(
                    "An unconscious player who is healed back up to at least this fraction of their",
                    "MAXIMUM health comes to on their own, whatever their wake-up timer says (being",
                    "patched up wakes you). Checked against their current health, so it only matters",
                    "once someone (or natural regen) has healed them above the low health a knockout",
                    "leaves them on. Set to 0 to disable waking on health. Does not affect players an",
                    "addon has 'downed' — that mod owns their recovery."
                )
                .defineInRange("wakeHealthFraction", 0.5, 0.0, 1.0);
            unconsciousBlindness = builder
                .comment(
                    "Give unconscious players the Blindness effect, so being out cold looks and feels",
                    "like it from the inside instead of just being a camera lying on the floor."
                )
                .define("unconsciousBlindness", true);
            unconsciousInventoryAccess = builder
                .comment(
                    "Let other players go through an unconscious player's inventory: shift-right-click",
                    "the body to open it, and take or put back whatever you like (Curios slots included).",
                    "Works on a knocked-out player who is still online AND on the body a logged-off player",
                    "leaves behind — being logged off is just one way of being unconscious. Anything left",
                    "in an offline body is handed to its owner when they log back in."
                )
                .define("unconsciousInventoryAccess", true);
            forceFeedEnabled = builder
                .comment(
                    "Let other players force-feed an unconscious player: right-click the body holding",
                    "any food, potion or other consumable and it is eaten/drunk by the body, with all of",
                    "the item's normal effects. Needs the victim to be online (an offline body has no",
                    "one home to feed)."
                )
                .define("forceFeedEnabled", true);
            // Closes unconscious; deathCorpse comes next as a sibling table.
            builder.pop();

            builder.comment(
                "Death corpses — when a player actually dies (a knockout was not possible), their body",
                "stays behind as a ragdoll holding everything that would have dropped, to be recovered."
            ).push("deathCorpse");
            deathCorpseEnabled = builder
                .comment(
                    "On death, leave the player's body in the world as a ragdoll corpse holding every item",
                    "that would have dropped (vanilla inventory + Curios + Accessories), instead of",
                    "scattering it on the ground. Shift-right-click the corpse to take your items back;",
                    "you can only take from a corpse, never add to it. A corpse is only created for a real",
                    "death — a blow small enough to knock you out cold instead never makes one. Remove any",
                    "other corpse mod (e.g. sable-ragdoll-corpse) so bodies aren't spawned twice."
                )
                .define("deathCorpseEnabled", true);
            // Unlike most limits here, this range excludes zero: its minimum is 1.
            deathCorpseHitsToDestroy = builder
                .comment(
                    "How many hits a corpse takes before it is destroyed and its remaining items scatter",
                    "on the ground. Each hit also shoves the body a little. Works with plain vanilla melee",
                    "and with combat overhauls like Better Combat alike."
                )
                .defineInRange("deathCorpseHitsToDestroy", 5, 1, 100);
            deathCorpseSpawnEmpty = builder
                .comment(
                    "Spawn a corpse even when nothing dropped (e.g. the keepInventory gamerule is on, or",
                    "an empty inventory). Off by default so keepInventory doesn't litter the world with",
                    "empty bodies."
                )
                .define("deathCorpseSpawnEmpty", false);
            // Closes deathCorpse before balance is pushed.
            builder.pop();

            builder.comment("Active balance — conscious ragdolls fight to stay standing (Euphoria-style)").push("balance");
            balanceEnabled = builder
                .comment(
                    "Conscious ragdolled players actively struggle to stay upright: legs step to catch",
                    "the fall, the head is held level, and a stably standing body gets back up."
                )
                .define("balanceEnabled", true);
            balanceStrength = builder
                .comment(
                    "Muscle strength scale for the joint motors (legs/arms/neck) while balancing.",
                    "Higher = snappier, more coordinated recovery; lower = drunker."
                )
                .defineInRange("balanceStrength", 1.0, 0.0, 6.0);
            // The description ties the base cap to body weight, but this holder only stores the
            // multiplier, from 0 to 6.
            legStrength = builder
                .comment(
                    "How hard the legs can push against the ground, in multiples of the base cap",
                    "(~1.7x body weight per planted leg). Legs only push while a foot touches ground,",
                    "so this can never levitate a body."
                )
                .defineInRange("legStrength", 1.0, 0.0, 6.0);
            uprightAssist = builder
                .comment(
                    "Strength of the torso-righting 'core muscles', the main thing keeping a balancing",
                    "ragdoll's torso upright (the legs alone don't right it). 1.0 stands firm; lower is",
                    "drunker/floppier; 0 disables righting entirely (the torso just folds over)."
                )
                .defineInRange("uprightAssist", 1.0, 0.0, 6.0);
            deckRelativeBalance = builder
                .comment(
                    "On a tilted sub-level, treat the DECK as the floor: stand perpendicular to it and",
                    "hold position, instead of trying to be world-upright and sliding downhill off it.",
                    "Matches the tilted view/entity rendering. Disable for pure world-vertical balancing."
                )
                .define("deckRelativeBalance", true);
            // Hold tilt is read beside the release tilt below; both are plain doubles in degrees.
            deckHoldTiltDegrees = builder
                .comment(
                    "Deck tilt (degrees from level) up to which the ragdoll fully holds its ground on the",
                    "deck, stands on it and resists sliding. Below this it plants firmly."
                )
                .defineInRange("deckHoldTiltDegrees", 10.0, 0.0, 90.0);
            // The description asks for release to be at least hold; with the defaults, 40 is at
            // least 10.
            deckReleaseTiltDegrees = builder
                .comment(
                    "Deck tilt beyond which the ragdoll stops fighting and tumbles/slides down the slope",
                    "(a genuine fall). Between hold and release the hold fades out. Must be >= the hold tilt."
                )
                .defineInRange("deckReleaseTiltDegrees", 40.0, 0.0, 90.0);
            debugLogging = builder
                .comment(
                    "Log ragdoll-brain telemetry (masses, state, speeds) once a second per ragdoll.",
                    "Turn on when tuning or reporting balance problems."
                )
                .define("debugLogging", false);
            // Closes balance; recovery, opened next, stays open across its three subtables.
            builder.pop();

            // Keys defined directly after this push, such as recoveryGateEnabled,
            // releaseGraceTicks and restoreViewOnExit, sit in recovery itself. Nested ones resolve
            // as paths like recovery.standUp.standUpHoldTicks.
            builder.comment(
                "Recovery gate — every condition under which a player may leave ragdoll mode",
                "(standing back up, manually dismounting, or the safety-valve failsafe) is",
                "independently toggleable and tunable here."
            ).push("recovery");
            recoveryGateEnabled = builder
                .comment(
                    "Master switch. While enabled, a player cannot leave ragdoll mode except through",
                    "the rules below (auto stand-up, manual dismount, or the failsafe); the ragdoll mod's",
                    "own auto-expiry timers are suppressed. While disabled, the ragdoll mod's stock",
                    "rules apply (sneak-dismount after its own minDismountTicks/duration settings)."
                )
                .define("recoveryGateEnabled", true);
            // Worked range: 0 means no grace ticks, and 200 ticks is ten seconds at 20 ticks per
            // second.
            releaseGraceTicks = builder
                .comment(
                    "Ticks after any ragdoll ends before the tilt trigger will launch a new one for the",
                    "same player — gives them a beat to scramble clear of a still-tilted floor."
                )
                .defineInRange("releaseGraceTicks", 20, 0, 200);
            restoreViewOnExit = builder
                .comment(
                    "On leaving ragdoll, snap the player's view to where the ragdoll's head was actually",
                    "aiming (rather than the free-look camera direction it left the ragdoll with), so the",
                    "camera picks up facing the way the body was pointing."
                )
                .define("restoreViewOnExit", true);

            // Pushed while recovery is still open, so this table nests as recovery.standUp.
            builder.comment("Standing back up automatically once the body is stably on its feet.").push("standUp");
            autoStandUpEnabled = builder
                .comment(
                    "Let a stably standing ragdoll end automatically and pop the player back up.",
                    "If disabled, standing up requires the manual dismount rules below (or the failsafe)."
                )
                .define("autoStandUpEnabled", true);
            // Degrees of lean from 0 to 90, default 18.
            standUpMaxTiltDegrees = builder
                .comment("Maximum lean from vertical, in degrees, still counted as 'standing'.")
                .defineInRange("standUpMaxTiltDegrees", 18.0, 0.0, 90.0);
            standUpMaxComSpeed = builder
                .comment("Maximum center-of-mass speed (m/s) still counted as 'standing' (not still falling/sliding).")
                .defineInRange("standUpMaxComSpeed", 0.3, 0.0, 20.0);
            standUpMaxSpin = builder
                .comment("Maximum torso angular speed (rad/s) still counted as 'standing'.")
                .defineInRange("standUpMaxSpin", 0.9, 0.0, 60.0);
            // The minimum of 1 means at least one tick must pass even at the lowest setting.
            standUpHoldTicks = builder
                .comment(
                    "How many consecutive ticks the 'standing' criteria above must hold before the",
                    "player automatically gets back up."
                )
                .defineInRange("standUpHoldTicks", 10, 1, 200);
            standUpRequireFloorStandable = builder
                .comment(
                    "For tilt-triggered ragdolls, require the floor that threw the player to have",
                    "leveled back out before letting them auto-stand (otherwise they'd instantly",
                    "re-trigger the tilt ragdoll). Ignored for ragdolls from other sources."
                )
                .define("standUpRequireFloorStandable", true);
            // Stored in degrees from 0 to 45, matching the modifier ranges in the ragdoll table.
            standUpRelaunchMarginDegrees = builder
                .comment(
                    "With the check above enabled, how many degrees below the tilt-ragdoll threshold",
                    "the floor must be before auto stand-up is allowed (a safety margin)."
                )
                .defineInRange("standUpRelaunchMarginDegrees", 2.0, 0.0, 45.0);
            // Pops only standUp; recovery remains open for the next subtable.
            builder.pop();

            // Nests as recovery.manualDismount because recovery is still open.
            builder.comment("Manually leaving ragdoll mode (sneak) while not stably standing.").push("manualDismount");
            manualDismountEnabled = builder
                .comment(
                    "Let the player sneak-dismount once the criteria below hold, even if they never",
                    "stand back up on their own (e.g. lying down at rest). If disabled, only auto",
                    "stand-up or the failsafe can end the ragdoll."
                )
                .define("manualDismountEnabled", true);
            // Defaults to false, unlike most booleans in this spec.
            dismountRequireGrounded = builder
                .comment(
                    "Require at least one foot touching ground to unlock manual dismount — i.e.",
                    "forbid leaving ragdoll mode while airborne."
                )
                .define("dismountRequireGrounded", false);
            // The 0 to 180 range covers every lean from vertical to upside down.
            dismountMaxTiltDegrees = builder
                .comment(
                    "Maximum lean from vertical, in degrees, still allowed for manual dismount.",
                    "180 = any orientation (lying down is fine); lower this to require near-standing."
                )
                .defineInRange("dismountMaxTiltDegrees", 180.0, 0.0, 180.0);
            // Measured against the fastest-moving body part per the description; the stored
            // default is 0.5 m/s.
            dismountMaxSpeed = builder
                .comment(
                    "Maximum speed (m/s) of the fastest-moving body part still allowed for manual",
                    "dismount — i.e. forbid leaving ragdoll mode while still moving."
                )
                .defineInRange("dismountMaxSpeed", 0.5, 0.0, 20.0);
            // The default is 0.8 rad/s, slightly below the standUpMaxSpin default of 0.9.
            dismountMaxSpin = builder
                .comment(
                    "Maximum angular speed (rad/s) of the fastest-spinning body part still allowed",
                    "for manual dismount."
                )
                .defineInRange("dismountMaxSpin", 0.8, 0.0, 60.0);
            dismountHoldTicks = builder
                .comment(
                    "How many consecutive ticks the criteria above must hold before manual dismount",
                    "unlocks."
                )
                .defineInRange("dismountHoldTicks", 25, 1, 400);
            // Default true; the holder only records the toggle, and the skipping it describes
            // happens elsewhere.
            dismountInstantInWater = builder
                .comment(
                    "Skip every criterion above while any part of the body is submerged in water:",
                    "sneak dismounts immediately, matching stock Sable Ragdolls' water behavior."
                )
                .define("dismountInstantInWater", true);
            // Pops manualDismount only; recovery is still open.
            builder.pop();

            // Nests as recovery.failsafe, the last subtable under recovery.
            builder.comment("Safety valve so a player can never be stuck in ragdoll mode indefinitely.").push("failsafe");
            failsafeEnabled = builder
                .comment(
                    "Force-release a player who has been locked in ragdoll too long, regardless of",
                    "stability (prevents softlocks from an unreachable stand-up/dismount state)."
                )
                .define("failsafeEnabled", true);
            // The lower bound of 5 means the failsafe cannot be set to fire immediately.
            failsafeSeconds = builder
                .comment("How long a player may be locked in ragdoll before the failsafe releases them.")
                .defineInRange("failsafeSeconds", 90, 5, 600);
            // Default true; this boolean only affects anything while failsafeEnabled is set.
            failsafeRequireConscious = builder
                .comment(
                    "Only apply the failsafe to CONSCIOUS players. If disabled, unconscious players are",
                    "also force-released after failsafeSeconds instead of staying down indefinitely."
                )
                .define("failsafeRequireConscious", true);
            // Closes failsafe, leaving recovery as the only open table.
            builder.pop();

            // Closes the recovery table opened earlier, so the table stack is empty when configure
            // builds SERVER_SPEC.
            builder.pop();
        }
    }
}

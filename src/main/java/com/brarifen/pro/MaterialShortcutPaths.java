/*
 * Builds Android vector outlines for launcher shortcut icons from hard-coded moveTo, lineTo and
 * quadTo calls. One static method switches on a string id, appends every contour of the chosen
 * icon to a freshly allocated Path, and returns it; an unknown id yields null. Coordinates are raw
 * design units, with x roughly between 0 and 960 and y between -960 and 0, and nothing here scales
 * or translates them, so whoever draws the result has to map that box onto the target bounds.
 * Several icons leave their last contour open and rely on the shared close after the switch to
 * finish it.
 */
package com.brarifen.pro;

import android.graphics.Path;

/**
 * Holds only the static factory below and has no fields, so successive calls share nothing and
 * each returned Path is independent of every other.
 */
final class MaterialShortcutPaths {
    // Builds the icon outline for the given shortcut id; returns null for an unknown id.
    static Path create(String id) {
        // A new Path is made on every call, so a caller can transform or extend the result without
        // changing the icon another call returns; on an unknown id this allocation is simply
        // dropped.
        Path path = new Path();
        // A Java string switch hashes the id and then compares it with equals, so ids are
        // case-sensitive ("Gear" falls to default) and a null id throws NullPointerException here
        // rather than reaching the default branch.
        switch (id) {
            // Gear icon: three contours, the outer toothed outline, the inner toothed edge and a
            // centre circle.
            case "gear":
                // The outer outline starts at the bottom centre (433,-80), climbs the left side,
                // crosses the top at y=-880 and comes back down the right side, which is clockwise
                // on screen.
                path.moveTo(433f, -80f);
                path.quadTo(406f, -80f, 386.5f, -98f);
                path.quadTo(367f, -116f, 363f, -142f);
                path.lineTo(354f, -208f);
                path.quadTo(341f, -213f, 329.5f, -220f);
                path.quadTo(318f, -227f, 307f, -235f);
                path.lineTo(245f, -209f);
                path.quadTo(220f, -198f, 195f, -207f);
                path.quadTo(170f, -216f, 156f, -239f);
                path.lineTo(109f, -321f);
                path.quadTo(95f, -344f, 101f, -370f);
                path.quadTo(107f, -396f, 128f, -413f);
                path.lineTo(181f, -453f);
                path.quadTo(180f, -460f, 180f, -466.5f);
                path.lineTo(180f, -493.5f);
                path.quadTo(180f, -500f, 181f, -507f);
                path.lineTo(128f, -547f);
                path.quadTo(107f, -564f, 101f, -590f);
                path.quadTo(95f, -616f, 109f, -639f);
                path.lineTo(156f, -721f);
                path.quadTo(170f, -744f, 195f, -753f);
                path.quadTo(220f, -762f, 245f, -751f);
                path.lineTo(307f, -725f);
                path.quadTo(318f, -733f, 330f, -740f);
                path.quadTo(342f, -747f, 354f, -752f);
                path.lineTo(363f, -818f);
                path.quadTo(367f, -844f, 386.5f, -862f);
                path.quadTo(406f, -880f, 433f, -880f);
                path.lineTo(527f, -880f);
                path.quadTo(554f, -880f, 573.5f, -862f);
                path.quadTo(593f, -844f, 597f, -818f);
                path.lineTo(606f, -752f);
                path.quadTo(619f, -747f, 630.5f, -740f);
                path.quadTo(642f, -733f, 653f, -725f);
                path.lineTo(715f, -751f);
                path.quadTo(740f, -762f, 765f, -753f);
                path.quadTo(790f, -744f, 804f, -721f);
                path.lineTo(851f, -639f);
                path.quadTo(865f, -616f, 859f, -590f);
                path.quadTo(853f, -564f, 832f, -547f);
                path.lineTo(779f, -507f);
                path.quadTo(780f, -500f, 780f, -493.5f);
                path.lineTo(780f, -466.5f);
                path.quadTo(780f, -460f, 778f, -453f);
                path.lineTo(831f, -413f);
                path.quadTo(852f, -396f, 858f, -370f);
                path.quadTo(864f, -344f, 850f, -321f);
                path.lineTo(802f, -239f);
                path.quadTo(788f, -216f, 763f, -207f);
                path.quadTo(738f, -198f, 713f, -209f);
                path.lineTo(653f, -235f);
                path.quadTo(642f, -227f, 630f, -220f);
                path.quadTo(618f, -213f, 606f, -208f);
                path.lineTo(597f, -142f);
                path.quadTo(593f, -116f, 573.5f, -98f);
                path.quadTo(554f, -80f, 527f, -80f);
                path.lineTo(433f, -80f);
                path.close();
                // The inner toothed edge starts at (440,-160) and heads right and then up, turning
                // the opposite way to the outer outline; under Path's default winding fill the
                // band between the two outlines counts as +1 and is filled, while the inside
                // counts 0 and becomes a hole.
                path.moveTo(440f, -160f);
                path.lineTo(519f, -160f);
                path.lineTo(533f, -266f);
                path.quadTo(564f, -274f, 590.5f, -289.5f);
                path.quadTo(617f, -305f, 639f, -327f);
                path.lineTo(738f, -286f);
                path.lineTo(777f, -354f);
                path.lineTo(691f, -419f);
                path.quadTo(696f, -433f, 698f, -448.5f);
                path.quadTo(700f, -464f, 700f, -480f);
                path.quadTo(700f, -496f, 698f, -511.5f);
                path.quadTo(696f, -527f, 691f, -541f);
                path.lineTo(777f, -606f);
                path.lineTo(738f, -674f);
                path.lineTo(639f, -632f);
                path.quadTo(617f, -655f, 590.5f, -670.5f);
                path.quadTo(564f, -686f, 533f, -694f);
                path.lineTo(520f, -800f);
                path.lineTo(441f, -800f);
                path.lineTo(427f, -694f);
                path.quadTo(396f, -686f, 369.5f, -670.5f);
                path.quadTo(343f, -655f, 321f, -633f);
                path.lineTo(222f, -674f);
                path.lineTo(183f, -606f);
                path.lineTo(269f, -542f);
                path.quadTo(264f, -527f, 262f, -512f);
                path.quadTo(260f, -497f, 260f, -480f);
                path.quadTo(260f, -464f, 262f, -449f);
                path.quadTo(264f, -434f, 269f, -419f);
                path.lineTo(183f, -354f);
                path.lineTo(222f, -286f);
                path.lineTo(321f, -328f);
                path.quadTo(343f, -305f, 369.5f, -289.5f);
                path.quadTo(396f, -274f, 427f, -266f);
                path.lineTo(440f, -160f);
                path.close();
                // Centre circle of radius 140 about (482,-480), built from eight quadratic
                // segments; the first runs from the bottom point (482,-340) through control
                // (540,-340) to (581,-381), which is 99 right of and 99 above the centre, that is
                // 140·cos45°. It turns the same way as the inner edge, so inside it the winding
                // count is -1 and the circle is drawn solid within the hole.
                path.moveTo(482f, -340f);
                path.quadTo(540f, -340f, 581f, -381f);
                path.quadTo(622f, -422f, 622f, -480f);
                path.quadTo(622f, -538f, 581f, -579f);
                path.quadTo(540f, -620f, 482f, -620f);
                path.quadTo(423f, -620f, 382.5f, -579f);
                path.quadTo(342f, -538f, 342f, -480f);
                path.quadTo(342f, -422f, 382.5f, -381f);
                path.quadTo(423f, -340f, 482f, -340f);
                path.close();
                // A bare moveTo starts a contour with no segments, so the shared close after the
                // switch has nothing to join here and adds no visible shape.
                path.moveTo(480f, -480f);
                break;
            // Wi-Fi icon: a dot of radius 100 centred at (480,-220), then two arc bands above it
            // whose inner and outer edges are joined by rounded end caps.
            case "wifi":
                path.moveTo(480f, -120f);
                path.quadTo(438f, -120f, 409f, -149f);
                path.quadTo(380f, -178f, 380f, -220f);
                path.quadTo(380f, -262f, 409f, -291f);
                path.quadTo(438f, -320f, 480f, -320f);
                path.quadTo(522f, -320f, 551f, -291f);
                path.quadTo(580f, -262f, 580f, -220f);
                path.quadTo(580f, -178f, 551f, -149f);
                path.quadTo(522f, -120f, 480f, -120f);
                path.close();
                path.moveTo(480f, -560f);
                path.quadTo(555f, -560f, 622.5f, -536f);
                path.quadTo(690f, -512f, 745f, -470f);
                path.quadTo(765f, -455f, 765.5f, -430.5f);
                path.quadTo(766f, -406f, 748f, -388f);
                path.quadTo(731f, -371f, 706f, -370.5f);
                path.quadTo(681f, -370f, 661f, -384f);
                path.quadTo(623f, -410f, 577f, -425f);
                path.quadTo(531f, -440f, 480f, -440f);
                path.quadTo(429f, -440f, 383f, -425f);
                path.quadTo(337f, -410f, 299f, -384f);
                path.quadTo(279f, -370f, 254f, -371f);
                path.quadTo(229f, -372f, 212f, -389f);
                path.quadTo(195f, -407f, 195f, -431.5f);
                path.quadTo(195f, -456f, 215f, -471f);
                path.quadTo(270f, -513f, 337.5f, -536.5f);
                path.quadTo(405f, -560f, 480f, -560f);
                path.close();
                // The outermost band is not closed inside the case; its last quadTo already
                // returns to the start point (480,-800), so the close after the switch only adds a
                // zero-length closing segment and marks the contour closed.
                path.moveTo(480f, -800f);
                path.quadTo(605f, -800f, 715.5f, -759f);
                path.quadTo(826f, -718f, 914f, -643f);
                path.quadTo(934f, -626f, 935f, -601f);
                path.quadTo(936f, -576f, 918f, -558f);
                path.quadTo(901f, -541f, 876f, -540.5f);
                path.quadTo(851f, -540f, 831f, -556f);
                path.quadTo(759f, -615f, 669.5f, -647.5f);
                path.quadTo(580f, -680f, 480f, -680f);
                path.quadTo(380f, -680f, 290.5f, -647.5f);
                path.quadTo(201f, -615f, 129f, -556f);
                path.quadTo(109f, -540f, 84f, -540.5f);
                path.quadTo(59f, -541f, 42f, -558f);
                path.quadTo(24f, -576f, 25f, -601f);
                path.quadTo(26f, -626f, 46f, -643f);
                path.quadTo(134f, -718f, 244.5f, -759f);
                path.quadTo(355f, -800f, 480f, -800f);
                break;
            // Bluetooth rune drawn as one outline, from the lower stem end (440,-137) up the stem,
            // out along the two diagonal arms and around the rounded tips on the right.
            case "bluetooth":
                path.moveTo(440f, -137f);
                path.lineTo(440f, -384f);
                path.lineTo(284f, -228f);
                path.quadTo(273f, -217f, 256f, -217f);
                path.quadTo(239f, -217f, 228f, -228f);
                path.quadTo(217f, -239f, 217f, -256f);
                path.quadTo(217f, -273f, 228f, -284f);
                path.lineTo(424f, -480f);
                path.lineTo(228f, -676f);
                path.quadTo(217f, -687f, 217f, -704f);
                path.quadTo(217f, -721f, 228f, -732f);
                path.quadTo(239f, -743f, 256f, -743f);
                path.quadTo(273f, -743f, 284f, -732f);
                path.lineTo(440f, -576f);
                path.lineTo(440f, -823f);
                path.quadTo(440f, -841f, 452f, -852.5f);
                path.quadTo(464f, -864f, 480f, -864f);
                path.quadTo(488f, -864f, 495f, -861f);
                path.quadTo(502f, -858f, 508f, -852f);
                path.lineTo(680f, -680f);
                path.quadTo(686f, -674f, 688.5f, -667f);
                path.quadTo(691f, -660f, 691f, -652f);
                path.quadTo(691f, -644f, 688.5f, -637f);
                path.quadTo(686f, -630f, 680f, -624f);
                path.lineTo(536f, -480f);
                path.lineTo(680f, -336f);
                path.quadTo(686f, -330f, 688.5f, -323f);
                path.quadTo(691f, -316f, 691f, -308f);
                path.quadTo(691f, -300f, 688.5f, -293f);
                path.quadTo(686f, -286f, 680f, -280f);
                path.lineTo(508f, -108f);
                path.quadTo(502f, -102f, 495f, -99f);
                path.quadTo(488f, -96f, 480f, -96f);
                path.quadTo(464f, -96f, 452f, -107.5f);
                path.quadTo(440f, -119f, 440f, -137f);
                path.close();
                // Upper triangle inside the rune's right loop, with vertices (520,-576),
                // (596,-652) and (520,-726).
                path.moveTo(520f, -576f);
                path.lineTo(596f, -652f);
                path.lineTo(520f, -726f);
                path.lineTo(520f, -576f);
                path.close();
                // The lower triangle mirrors the upper one exactly about the line y=-480 (for
                // example -652 maps to -308 and -726 to -234); it ends on its start point and is
                // closed only by the close after the switch.
                path.moveTo(520f, -234f);
                path.lineTo(596f, -308f);
                path.lineTo(520f, -384f);
                path.lineTo(520f, -234f);
                break;
            // Map pin icon: the first contour is the inner teardrop edge with its tip at
            // (480,-186); the second, from (480,-107), is the outer edge, and together they form
            // the pin's ring.
            case "pin":
                path.moveTo(480f, -186f);
                path.quadTo(602f, -298f, 661f, -389.5f);
                path.quadTo(720f, -481f, 720f, -552f);
                path.quadTo(720f, -661f, 650.5f, -730.5f);
                path.quadTo(581f, -800f, 480f, -800f);
                path.quadTo(379f, -800f, 309.5f, -730.5f);
                path.quadTo(240f, -661f, 240f, -552f);
                path.quadTo(240f, -481f, 299f, -389.5f);
                path.quadTo(358f, -298f, 480f, -186f);
                path.close();
                path.moveTo(480f, -107f);
                path.quadTo(466f, -107f, 452f, -112f);
                path.quadTo(438f, -117f, 427f, -127f);
                path.quadTo(362f, -187f, 312f, -244f);
                path.quadTo(262f, -301f, 228.5f, -354.5f);
                path.quadTo(195f, -408f, 177.5f, -457.5f);
                path.quadTo(160f, -507f, 160f, -552f);
                path.quadTo(160f, -702f, 256.5f, -791f);
                path.quadTo(353f, -880f, 480f, -880f);
                path.quadTo(607f, -880f, 703.5f, -791f);
                path.quadTo(800f, -702f, 800f, -552f);
                path.quadTo(800f, -507f, 782.5f, -457.5f);
                path.quadTo(765f, -408f, 731.5f, -354.5f);
                path.quadTo(698f, -301f, 648f, -244f);
                path.quadTo(598f, -187f, 533f, -127f);
                path.quadTo(522f, -117f, 508f, -112f);
                path.quadTo(494f, -107f, 480f, -107f);
                path.close();
                // A moveTo followed at once by close makes a single-point contour with no area,
                // placed at the centre of the head circle.
                path.moveTo(480f, -560f);
                path.close();
                // Head circle of radius 80 centred at (480,-560); its last segment returns to
                // (480,-480) and the shared close after the switch closes it.
                path.moveTo(480f, -480f);
                path.quadTo(513f, -480f, 536.5f, -503.5f);
                path.quadTo(560f, -527f, 560f, -560f);
                path.quadTo(560f, -593f, 536.5f, -616.5f);
                path.quadTo(513f, -640f, 480f, -640f);
                path.quadTo(447f, -640f, 423.5f, -616.5f);
                path.quadTo(400f, -593f, 400f, -560f);
                path.quadTo(400f, -527f, 423.5f, -503.5f);
                path.quadTo(447f, -480f, 480f, -480f);
                break;
            // Folded map icon: the outer outline of three panels, followed by the panel interiors
            // at x 400–560, 640–760 and 200–320.
            case "map":
                path.moveTo(574f, -129f);
                path.lineTo(360f, -204f);
                path.lineTo(174f, -132f);
                path.quadTo(164f, -128f, 154.5f, -129.5f);
                path.quadTo(145f, -131f, 137f, -136f);
                path.quadTo(129f, -141f, 124.5f, -149.5f);
                path.quadTo(120f, -158f, 120f, -169f);
                path.lineTo(120f, -730f);
                path.quadTo(120f, -743f, 127.5f, -753f);
                path.quadTo(135f, -763f, 148f, -768f);
                path.lineTo(334f, -831f);
                path.quadTo(340f, -833f, 346.5f, -834f);
                path.quadTo(353f, -835f, 360f, -835f);
                path.quadTo(367f, -835f, 373.5f, -834f);
                path.quadTo(380f, -833f, 386f, -831f);
                path.lineTo(600f, -756f);
                path.lineTo(786f, -828f);
                path.quadTo(796f, -832f, 805.5f, -830.5f);
                path.quadTo(815f, -829f, 823f, -824f);
                path.quadTo(831f, -819f, 835.5f, -810.5f);
                path.quadTo(840f, -802f, 840f, -791f);
                path.lineTo(840f, -230f);
                path.quadTo(840f, -217f, 832.5f, -207f);
                path.quadTo(825f, -197f, 812f, -192f);
                path.lineTo(626f, -129f);
                path.quadTo(620f, -127f, 613.5f, -126f);
                path.quadTo(607f, -125f, 600f, -125f);
                path.quadTo(593f, -125f, 586.5f, -126f);
                path.quadTo(580f, -127f, 574f, -129f);
                path.close();
                // The middle panel interior slants from (400,-742) at the top left to (560,-218)
                // at the bottom right, matching the fold lines of the outer outline.
                path.moveTo(560f, -218f);
                path.lineTo(560f, -686f);
                path.lineTo(400f, -742f);
                path.lineTo(400f, -274f);
                path.lineTo(560f, -218f);
                path.close();
                path.moveTo(640f, -218f);
                path.lineTo(760f, -258f);
                path.lineTo(760f, -732f);
                path.lineTo(640f, -686f);
                path.lineTo(640f, -218f);
                path.close();
                path.moveTo(200f, -228f);
                path.lineTo(320f, -274f);
                path.lineTo(320f, -742f);
                path.lineTo(200f, -702f);
                path.lineTo(200f, -228f);
                path.close();
                // Each of these two contours runs out along a vertical line and back along the
                // same line, first at x=640 and then at x=320, so neither encloses any area; the
                // second is closed by the shared close after the switch.
                path.moveTo(640f, -686f);
                path.lineTo(640f, -218f);
                path.lineTo(640f, -686f);
                path.close();
                path.moveTo(320f, -742f);
                path.lineTo(320f, -274f);
                path.lineTo(320f, -742f);
                break;
            // Phone handset icon, starting at the lower right (798,-120) and sweeping up and left
            // to the earpiece at the top left.
            case "phone":
                path.moveTo(798f, -120f);
                path.quadTo(673f, -120f, 551f, -174.5f);
                path.quadTo(429f, -229f, 329f, -329f);
                path.quadTo(229f, -429f, 174.5f, -551f);
                path.quadTo(120f, -673f, 120f, -798f);
                path.quadTo(120f, -816f, 132f, -828f);
                path.quadTo(144f, -840f, 162f, -840f);
                path.lineTo(324f, -840f);
                path.quadTo(338f, -840f, 349f, -830.5f);
                path.quadTo(360f, -821f, 362f, -808f);
                path.lineTo(388f, -668f);
                path.quadTo(390f, -652f, 387f, -641f);
                path.quadTo(384f, -630f, 376f, -622f);
                path.lineTo(279f, -524f);
                path.quadTo(299f, -487f, 326.5f, -452.5f);
                path.quadTo(354f, -418f, 387f, -386f);
                path.quadTo(418f, -355f, 452f, -328.5f);
                path.quadTo(486f, -302f, 524f, -280f);
                path.lineTo(618f, -374f);
                path.quadTo(627f, -383f, 641.5f, -387.5f);
                path.quadTo(656f, -392f, 670f, -390f);
                path.lineTo(808f, -362f);
                path.quadTo(822f, -358f, 831f, -347.5f);
                path.quadTo(840f, -337f, 840f, -324f);
                path.lineTo(840f, -162f);
                path.quadTo(840f, -144f, 828f, -132f);
                path.quadTo(816f, -120f, 798f, -120f);
                path.close();
                // Two small shapes trace the pads at the handset's two ends, one spanning
                // (201,-760) to (307,-666) and the other spanning (599,-242) to (760,-290).
                path.moveTo(241f, -600f);
                path.lineTo(307f, -666f);
                path.lineTo(290f, -760f);
                path.lineTo(201f, -760f);
                path.quadTo(206f, -719f, 215f, -679f);
                path.quadTo(224f, -639f, 241f, -600f);
                path.close();
                path.moveTo(599f, -242f);
                path.quadTo(638f, -225f, 678.5f, -215f);
                path.quadTo(719f, -205f, 760f, -202f);
                path.lineTo(760f, -290f);
                path.lineTo(666f, -309f);
                path.lineTo(599f, -242f);
                path.close();
                // These moveTo and close pairs sit at the two pads' start points and form
                // single-point contours; the last moveTo is left open and gets the shared close,
                // which also draws nothing.
                path.moveTo(241f, -600f);
                path.close();
                path.moveTo(599f, -242f);
                break;
            // Grid icon: nine circles of radius 80 on a 3 by 3 lattice with centres at x 240, 480
            // and 720 and y -240, -480 and -720, drawn from the bottom row up and left to right
            // within each row.
            case "grid":
                // Each circle uses eight quadTo segments; the points on the curve sit at the four
                // axis points and at 80·cos45° ≈ 56.5 along the diagonals (240-56.5 = 183.5), and
                // the control points sit 80·tan22.5° ≈ 33 along the tangent, as in (207,-160).
                path.moveTo(240f, -160f);
                path.quadTo(207f, -160f, 183.5f, -183.5f);
                path.quadTo(160f, -207f, 160f, -240f);
                path.quadTo(160f, -273f, 183.5f, -296.5f);
                path.quadTo(207f, -320f, 240f, -320f);
                path.quadTo(273f, -320f, 296.5f, -296.5f);
                path.quadTo(320f, -273f, 320f, -240f);
                path.quadTo(320f, -207f, 296.5f, -183.5f);
                path.quadTo(273f, -160f, 240f, -160f);
                path.close();
                path.moveTo(480f, -160f);
                path.quadTo(447f, -160f, 423.5f, -183.5f);
                path.quadTo(400f, -207f, 400f, -240f);
                path.quadTo(400f, -273f, 423.5f, -296.5f);
                path.quadTo(447f, -320f, 480f, -320f);
                path.quadTo(513f, -320f, 536.5f, -296.5f);
                path.quadTo(560f, -273f, 560f, -240f);
                path.quadTo(560f, -207f, 536.5f, -183.5f);
                path.quadTo(513f, -160f, 480f, -160f);
                path.close();
                path.moveTo(720f, -160f);
                path.quadTo(687f, -160f, 663.5f, -183.5f);
                path.quadTo(640f, -207f, 640f, -240f);
                path.quadTo(640f, -273f, 663.5f, -296.5f);
                path.quadTo(687f, -320f, 720f, -320f);
                path.quadTo(753f, -320f, 776.5f, -296.5f);
                path.quadTo(800f, -273f, 800f, -240f);
                path.quadTo(800f, -207f, 776.5f, -183.5f);
                path.quadTo(753f, -160f, 720f, -160f);
                path.close();
                path.moveTo(240f, -400f);
                path.quadTo(207f, -400f, 183.5f, -423.5f);
                path.quadTo(160f, -447f, 160f, -480f);
                path.quadTo(160f, -513f, 183.5f, -536.5f);
                path.quadTo(207f, -560f, 240f, -560f);
                path.quadTo(273f, -560f, 296.5f, -536.5f);
                path.quadTo(320f, -513f, 320f, -480f);
                path.quadTo(320f, -447f, 296.5f, -423.5f);
                path.quadTo(273f, -400f, 240f, -400f);
                path.close();
                path.moveTo(480f, -400f);
                path.quadTo(447f, -400f, 423.5f, -423.5f);
                path.quadTo(400f, -447f, 400f, -480f);
                path.quadTo(400f, -513f, 423.5f, -536.5f);
                path.quadTo(447f, -560f, 480f, -560f);
                path.quadTo(513f, -560f, 536.5f, -536.5f);
                path.quadTo(560f, -513f, 560f, -480f);
                path.quadTo(560f, -447f, 536.5f, -423.5f);
                path.quadTo(513f, -400f, 480f, -400f);
                path.close();
                path.moveTo(720f, -400f);
                path.quadTo(687f, -400f, 663.5f, -423.5f);
                path.quadTo(640f, -447f, 640f, -480f);
                path.quadTo(640f, -513f, 663.5f, -536.5f);
                path.quadTo(687f, -560f, 720f, -560f);
                path.quadTo(753f, -560f, 776.5f, -536.5f);
                path.quadTo(800f, -513f, 800f, -480f);
                path.quadTo(800f, -447f, 776.5f, -423.5f);
                path.quadTo(753f, -400f, 720f, -400f);
                path.close();
                path.moveTo(240f, -640f);
                path.quadTo(207f, -640f, 183.5f, -663.5f);
                path.quadTo(160f, -687f, 160f, -720f);
                path.quadTo(160f, -753f, 183.5f, -776.5f);
                path.quadTo(207f, -800f, 240f, -800f);
                path.quadTo(273f, -800f, 296.5f, -776.5f);
                path.quadTo(320f, -753f, 320f, -720f);
                path.quadTo(320f, -687f, 296.5f, -663.5f);
                path.quadTo(273f, -640f, 240f, -640f);
                path.close();
                path.moveTo(480f, -640f);
                path.quadTo(447f, -640f, 423.5f, -663.5f);
                path.quadTo(400f, -687f, 400f, -720f);
                path.quadTo(400f, -753f, 423.5f, -776.5f);
                path.quadTo(447f, -800f, 480f, -800f);
                path.quadTo(513f, -800f, 536.5f, -776.5f);
                path.quadTo(560f, -753f, 560f, -720f);
                path.quadTo(560f, -687f, 536.5f, -663.5f);
                path.quadTo(513f, -640f, 480f, -640f);
                path.close();
                // The last circle has no close in the case; its final segment ends at its start
                // (720,-640), and the shared close after the switch closes it.
                path.moveTo(720f, -640f);
                path.quadTo(687f, -640f, 663.5f, -663.5f);
                path.quadTo(640f, -687f, 640f, -720f);
                path.quadTo(640f, -753f, 663.5f, -776.5f);
                path.quadTo(687f, -800f, 720f, -800f);
                path.quadTo(753f, -800f, 776.5f, -776.5f);
                path.quadTo(800f, -753f, 800f, -720f);
                path.quadTo(800f, -687f, 776.5f, -663.5f);
                path.quadTo(753f, -640f, 720f, -640f);
                break;
            // Music note as a single contour: a round note head centred at (400,-280), a stem
            // spanning x 480–560 and a flag reaching to x=720. It ends back at (400,-120) and is
            // closed after the switch.
            case "music":
                path.moveTo(400f, -120f);
                path.quadTo(334f, -120f, 287f, -167f);
                path.quadTo(240f, -214f, 240f, -280f);
                path.quadTo(240f, -346f, 287f, -393f);
                path.quadTo(334f, -440f, 400f, -440f);
                path.quadTo(423f, -440f, 442.5f, -434.5f);
                path.quadTo(462f, -429f, 480f, -418f);
                path.lineTo(480f, -800f);
                path.quadTo(480f, -817f, 491.5f, -828.5f);
                path.quadTo(503f, -840f, 520f, -840f);
                path.lineTo(680f, -840f);
                path.quadTo(697f, -840f, 708.5f, -828.5f);
                path.quadTo(720f, -817f, 720f, -800f);
                path.lineTo(720f, -720f);
                path.quadTo(720f, -703f, 708.5f, -691.5f);
                path.quadTo(697f, -680f, 680f, -680f);
                path.lineTo(560f, -680f);
                path.lineTo(560f, -280f);
                path.quadTo(560f, -214f, 513f, -167f);
                path.quadTo(466f, -120f, 400f, -120f);
                break;
            // Radio icon: the outer body, with the antenna strap rising to the upper right, which
            // runs clockwise on screen from the bottom left, up the left side and across the top.
            case "radio":
                path.moveTo(160f, -80f);
                path.quadTo(127f, -80f, 103.5f, -103.5f);
                path.quadTo(80f, -127f, 80f, -160f);
                path.lineTo(80f, -640f);
                path.quadTo(80f, -665f, 93.5f, -685f);
                path.quadTo(107f, -705f, 130f, -714f);
                path.lineTo(603f, -907f);
                path.quadTo(617f, -912f, 630.5f, -906.5f);
                path.quadTo(644f, -901f, 649f, -887f);
                path.quadTo(654f, -873f, 648.5f, -859.5f);
                path.quadTo(643f, -846f, 629f, -841f);
                path.lineTo(332f, -720f);
                path.lineTo(800f, -720f);
                path.quadTo(833f, -720f, 856.5f, -696.5f);
                path.quadTo(880f, -673f, 880f, -640f);
                path.lineTo(880f, -160f);
                path.quadTo(880f, -127f, 856.5f, -103.5f);
                path.quadTo(833f, -80f, 800f, -80f);
                path.lineTo(160f, -80f);
                path.close();
                // The lower window rectangle from (160,-160) to (800,-440) runs counterclockwise,
                // opposite to the body, so under the default winding fill it is cut out of the
                // body.
                path.moveTo(160f, -160f);
                path.lineTo(800f, -160f);
                path.lineTo(800f, -440f);
                path.lineTo(160f, -440f);
                path.lineTo(160f, -160f);
                path.close();
                // Speaker circle of radius 100 centred at (320,-300); it turns the same way as the
                // window, so inside it the winding count is -1 again and the circle shows solid
                // within the cut-out.
                path.moveTo(320f, -200f);
                path.quadTo(362f, -200f, 391f, -229f);
                path.quadTo(420f, -258f, 420f, -300f);
                path.quadTo(420f, -342f, 391f, -371f);
                path.quadTo(362f, -400f, 320f, -400f);
                path.quadTo(278f, -400f, 249f, -371f);
                path.quadTo(220f, -342f, 220f, -300f);
                path.quadTo(220f, -258f, 249f, -229f);
                path.quadTo(278f, -200f, 320f, -200f);
                path.close();
                // Upper band from y -640 to -520 with a rounded tab rising to y=-600 between x 640
                // and 720; it also runs counterclockwise, so it is cut out of the body as well.
                path.moveTo(160f, -520f);
                path.lineTo(640f, -520f);
                path.lineTo(640f, -560f);
                path.quadTo(640f, -577f, 651.5f, -588.5f);
                path.quadTo(663f, -600f, 680f, -600f);
                path.quadTo(697f, -600f, 708.5f, -588.5f);
                path.quadTo(720f, -577f, 720f, -560f);
                path.lineTo(720f, -520f);
                path.lineTo(800f, -520f);
                path.lineTo(800f, -640f);
                path.lineTo(160f, -640f);
                path.lineTo(160f, -520f);
                path.close();
                // An out-and-back vertical line on x=160 between y -160 and -440, enclosing no
                // area and closed by the shared close.
                path.moveTo(160f, -160f);
                path.lineTo(160f, -440f);
                path.lineTo(160f, -160f);
                break;
            // Gauge icon: the first contour is the needle, running from a rounded hub near
            // (480,-400) to its tip near (705,-610) at the upper right.
            case "gauge":
                path.moveTo(418f, -340f);
                path.quadTo(442f, -316f, 480f, -316.5f);
                path.quadTo(518f, -317f, 536f, -344f);
                path.lineTo(705f, -597f);
                path.quadTo(714f, -611f, 702.5f, -622.5f);
                path.quadTo(691f, -634f, 677f, -625f);
                path.lineTo(424f, -456f);
                path.quadTo(397f, -438f, 395.5f, -401f);
                path.quadTo(394f, -364f, 418f, -340f);
                path.close();
                // The second contour is the dial, an arc of outer radius 400 and inner radius 320
                // about (480,-400), with rounded ends on either side of a gap at the upper right
                // and a flat base at y -160 (outer edge) and y -240 (inner edge).
                path.moveTo(480f, -800f);
                path.quadTo(516f, -800f, 551f, -794f);
                path.quadTo(586f, -788f, 619f, -775f);
                path.quadTo(635f, -769f, 653f, -752.5f);
                path.quadTo(671f, -736f, 663f, -721f);
                path.quadTo(655f, -706f, 627f, -701f);
                path.quadTo(599f, -696f, 582f, -702f);
                path.quadTo(557f, -711f, 531.5f, -715.5f);
                path.quadTo(506f, -720f, 480f, -720f);
                path.quadTo(347f, -720f, 253.5f, -626.5f);
                path.quadTo(160f, -533f, 160f, -400f);
                path.quadTo(160f, -358f, 171.5f, -317f);
                path.quadTo(183f, -276f, 204f, -240f);
                path.lineTo(756f, -240f);
                path.quadTo(779f, -278f, 789.5f, -319f);
                path.quadTo(800f, -360f, 800f, -404f);
                path.quadTo(800f, -430f, 795.5f, -455f);
                path.quadTo(791f, -480f, 782f, -504f);
                path.quadTo(776f, -521f, 780f, -537f);
                path.quadTo(784f, -553f, 798f, -564f);
                path.quadTo(811f, -574f, 826.5f, -570f);
                path.quadTo(842f, -566f, 848f, -552f);
                path.quadTo(863f, -517f, 871f, -480.5f);
                path.quadTo(879f, -444f, 880f, -406f);
                path.quadTo(881f, -349f, 867f, -297f);
                path.quadTo(853f, -245f, 826f, -198f);
                path.quadTo(815f, -180f, 796f, -170f);
                path.quadTo(777f, -160f, 756f, -160f);
                path.lineTo(204f, -160f);
                path.quadTo(183f, -160f, 164f, -170f);
                path.quadTo(145f, -180f, 134f, -198f);
                path.quadTo(108f, -243f, 94f, -293.5f);
                path.quadTo(80f, -344f, 80f, -400f);
                path.quadTo(80f, -483f, 111.5f, -555.5f);
                path.quadTo(143f, -628f, 197.5f, -682.5f);
                path.quadTo(252f, -737f, 325f, -768.5f);
                path.quadTo(398f, -800f, 480f, -800f);
                path.close();
                // A bare moveTo ends the case; the contour it opens has no segments, so the shared
                // close draws nothing there.
                path.moveTo(487f, -487f);
                break;
            default:
                // This branch returns before the shared close, so callers get null rather than an
                // empty Path.
                return null;
        }
        // Shared final close: it finishes whichever contour the chosen case left open, such as the
        // outer Wi-Fi band, the music note or the last grid circle; for cases that end on a bare
        // moveTo (gear, phone, gauge) it closes a contour with no segments.
        path.close();
        // The Path comes back in design units with no transform applied; for example the gear
        // spans x 101 to 865 and y -880 to -80.
        return path;
    }
}

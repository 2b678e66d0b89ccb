/*
 * Paints a fixed illustrated night-road scene onto a Canvas and animates a car and a logo from a
 * single progress value. All shapes are prebuilt once as SVG-style paths and shaders in a 360 by
 * 640 design space, and draw() scales that space to cover the target size. Every draw helper
 * shares one Paint, and solid() resets it before each shape. Layers are drawn back to front: sky
 * and moon, then hills, trees, road, house and posts, then the car with its headlight beam, and
 * finally the fading logo.
 */
package com.prinoza.nativeapp

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import androidx.core.graphics.PathParser
import kotlin.math.abs
import kotlin.math.max

internal class NostalgicRoad {
    /**
     * The one Paint reused by every helper, so its shader, style, color and alpha carry over
     * between calls until solid() resets them.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sky = gradient(0f, 340f, "#071522", "#766052")
    private val asphalt = gradient(300f, 640f, "#746058", "#15191e")
    private val amberGlow = RadialGradient(57f, 237f, 76f, intArrayOf(0x55FFB45C, 0x00FFB45C), null, Shader.TileMode.CLAMP)
    private val moonGlow = RadialGradient(272f, 100f, 53f, intArrayOf(0x44FFC788, 0x00FFC788), null, Shader.TileMode.CLAMP)
    /**
     * All path coordinates are in the 360 by 640 design space that draw() maps onto the real
     * canvas.
     */
    private val road = path("M174,300 Q184,292 195,300 Q224,350 360,522 L360,640 L0,640 L0,522 Q151,346 174,300 Z")
    private val farHills = path("M0,235 L36,210 L81,228 L128,181 L167,213 L216,170 L266,210 L301,194 L360,228 L360,340 L0,340 Z")
    private val nearHills = path("M0,262 L44,230 L100,260 L143,232 L185,267 L229,230 L279,259 L331,225 L360,249 L360,340 L0,340 Z")
    private val ground = path("M0,285 Q70,262 175,301 Q247,270 360,291 L360,640 L0,640 Z")
    private val leftEdge = path("M174,300 Q151,346 0,522")
    private val rightEdge = path("M195,300 Q224,350 360,522")
    private val centerLine = path("M184,302 Q191,365 180,640")
    private val houseRoof = path("M0,178 L46,151 L91,180 L91,188 L0,188 Z")
    /**
     * Drawn with its tip at the local origin, so draw() places and sizes each copy with translate
     * and scale.
     */
    private val tree = path("M0,0 L-8,20 L-4,20 L-13,37 L-7,37 L-19,57 L19,57 L7,37 L13,37 L4,20 L8,20 Z")
    private val foregroundTree = path("M0,0 L23,0 L22,37 L41,62 L74,82 L70,89 L25,71 L17,48 L13,120 L0,136 Z")
    /**
     * The car body, glass, beam and beam gradient are centred on the car origin, so one translate
     * and scale in draw() moves them together.
     */
    private val carBody = path("M-28,8 Q-28,-5 -21,-8 L-15,-22 Q0,-27 15,-22 L21,-8 Q28,-5 28,8 L28,15 Q25,20 18,20 L-18,20 Q-25,20 -28,15 Z")
    private val carGlass = path("M-16,-8 L-11,-19 Q0,-22 11,-19 L16,-8 Z")
    private val beam = path("M-23,-12 L-58,-116 L58,-116 L23,-12 Z")
    private val beamGlow = LinearGradient(0f, -10f, 0f, -116f, intArrayOf(0x77FFDCA1, 0x00FFDCA1), null, Shader.TileMode.CLAMP)
    private val logoWhite = arrayOf(
        path("M119,39 C180,27 245,11 291,13 C333,12 359,35 399,66 C438,68 486,70 509,83 C516,89 522,95 526,104 C504,82 481,78 449,78 L367,74 L384,69 C352,43 328,27 291,27 C236,24 173,34 119,39 Z"),
        path("M476,84 L501,87 L513,101 L488,99 Z"),
        path("M36,117 L104,117 C130,117 142,133 135,150 C130,168 113,178 87,178 L55,178 C46,178 43,181 39,190 L31,207 L10,207 L26,171 C30,162 40,158 54,158 L89,158 C103,158 111,151 112,145 C114,139 108,137 98,137 L35,137 Z"),
        path("M241,117 L232,137 L179,137 C169,137 165,141 161,151 L227,151 L219,170 L153,170 L148,181 C146,185 150,188 158,188 L222,188 L213,207 L157,207 C138,207 130,200 135,185 L154,139 C160,124 172,117 190,117 Z"),
        path("M249,119 L275,117 L254,179 C252,185 255,188 262,188 L305,188 L296,207 L250,207 C235,207 229,200 234,184 Z"),
        path("M446,117 L467,117 L455,154 L500,117 L532,117 L482,162 L521,207 L494,207 L459,170 L447,207 L428,207 Z")
    )
    private val logoRed = arrayOf(
        path("M28,69 C79,46 137,42 195,46 C248,50 277,69 324,78 C370,88 431,86 461,106 C408,96 370,99 325,92 C270,84 234,68 190,65 C126,59 75,64 28,69 Z"),
        path("M308,207 L365,129 C370,120 376,117 383,119 C389,121 394,128 397,136 L423,197 Q425,207 414,207 L398,207 Q391,207 387,197 L368,157 L335,200 Q331,207 320,207 Z")
    )

    private fun color(value: String): Int = Color.parseColor(value)
    /**
     * requireNotNull makes a malformed path string throw while the object is being built, rather
     * than failing later during drawing.
     */
    private fun path(data: String): Path = requireNotNull(PathParser.createPathFromPathData(data))
    private fun gradient(y0: Float, y1: Float, top: String, bottom: String): LinearGradient =
        LinearGradient(0f, y0, 0f, y1, color(top), color(bottom), Shader.TileMode.CLAMP)

    /**
     * Clearing the shader is required because a gradient left on the shared paint would override
     * the plain color that is set next.
     */
    private fun solid(col: Int, alpha: Int = 255) {
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = col
        paint.alpha = alpha
    }

    private fun fill(c: Canvas, p: Path, col: String) { solid(color(col)); c.drawPath(p, paint) }
    private fun stroke(c: Canvas, p: Path, col: String, width: Float) {
        // The style is put back to FILL so that later fills, which only call solid(), are not
        // drawn as outlines.
        solid(color(col)); paint.style = Paint.Style.STROKE; paint.strokeWidth = width; c.drawPath(p, paint); paint.style = Paint.Style.FILL
    }
    private fun rect(c: Canvas, l: Float, t: Float, r: Float, b: Float, col: String) { solid(color(col)); c.drawRect(l, t, r, b, paint) }
    private fun circle(c: Canvas, x: Float, y: Float, r: Float, col: String) { solid(color(col)); c.drawCircle(x, y, r, paint) }

    fun draw(c: Canvas, w: Float, h: Float, progress: Float) {
        if (w <= 0f || h <= 0f) return
        val state = c.save()
        // Takes the larger ratio so the scene covers the whole view and crops the overflow,
        // centred by the translate. For example, 1080 by 1800 gives max(3, 2.8125) = 3 and a y
        // offset of (1800 - 1920) / 2 = -60.
        val scale = max(w / 360f, h / 640f)
        c.translate((w - 360f * scale) / 2f, (h - 640f * scale) / 2f)
        c.scale(scale, scale)
        // solid() runs first to clear the old state, and the shader is assigned afterwards so it
        // is not cleared.
        solid(0xFFFFFFFF.toInt()); paint.shader = sky; c.drawRect(0f, 0f, 360f, 640f, paint)
        solid(0xFFFFFFFF.toInt()); paint.shader = moonGlow; c.drawCircle(272f, 100f, 53f, paint)
        circle(c, 272f, 100f, 20f, "#e8c39b")
        fill(c, farHills, "#303a43"); fill(c, nearHills, "#222c35"); fill(c, ground, "#172428")
        // The integer modulo terms vary each tree's height and size without randomness. For i = 3,
        // y is 258 + 51 % 19 = 271 and s is 0.45 + 0.07 * (39 % 7) = 0.73.
        repeat(16) { i -> c.save(); c.translate(i * 25f, 258f + i * 17 % 19); val s = 0.45f + 0.07f * (i * 13 % 7).toFloat(); c.scale(s, s); fill(c, tree, "#142126"); c.restore() }
        repeat(10) { i -> circle(c, 210f + i * 12f, 266f + i * 11 % 16, 0.8f, "#b58a54") }
        solid(0xFFFFFFFF.toInt()); paint.shader = asphalt; c.drawPath(road, paint)
        stroke(c, leftEdge, "#d1b795", 1.3f); stroke(c, rightEdge, "#d1b795", 1.3f); stroke(c, centerLine, "#967346", 2.4f)
        rect(c, 0f, 184f, 77f, 303f, "#554139"); fill(c, houseRoof, "#25262a"); rect(c, 12f, 205f, 39f, 254f, "#241f21")
        rect(c, 15f, 208f, 36f, 250f, "#d9904a"); rect(c, 24f, 208f, 27f, 250f, "#574135"); rect(c, 15f, 226f, 36f, 229f, "#574135");
        rect(c, 46f, 216f, 70f, 219f, "#312c29"); rect(c, 64f, 216f, 67f, 231f, "#312c29")
        solid(0xFFFFFFFF.toInt()); paint.shader = amberGlow; c.drawCircle(57f, 237f, 76f, paint)
        rect(c, 60f, 230f, 70f, 243f, "#e6a14e"); rect(c, 58f, 228f, 72f, 230f, "#3d3127"); rect(c, 58f, 243f, 72f, 246f, "#3d3127")
        fill(c, foregroundTree, "#201e20"); repeat(10) { i -> circle(c, 8f + i * 9f, 10f + i * 23 % 40, 12f, "#493026") }
        // Three posts, each with a crossbar, that step right and upward as i grows.
        repeat(3) { i -> val x = 103f + i * 24f; val y = 321f - i * 11f; rect(c, x, y - 75f + i * 12f, x + 2f, y, "#28282a"); rect(c, x - 7f, y - 71f + i * 12f, x + 9f, y - 69f + i * 12f, "#28282a") }

        // The car starts large near the viewer and drives up the road toward
        // the horizon, shrinking as it goes.
        val travel = ((progress - 0.12f) / 0.88f).coerceIn(0f, 1f)
        // An ease-out curve, so the car slows as it nears the horizon. For example, a travel of
        // 0.5 gives an eased value of 0.75.
        val eased = 1f - (1f - travel) * (1f - travel)
        val carScale = 1.18f - eased * 0.98f
        // The car moves from (184, 421) at eased 0 to (187, 305) at eased 1, while its scale drops
        // from 1.18 to 0.2.
        c.save(); c.translate(184f + eased * 3f, 421f - eased * 116f); c.scale(carScale, carScale)
        // A triangular pulse that peaks at full strength when progress is 0.16 and is 0 at
        // progress 0 and at 0.32 and beyond.
        val beamAlpha = (1f - abs(progress - 0.16f) / 0.16f).coerceIn(0f, 1f)
        if (beamAlpha > 0f) {
            // The alpha is set after the shader so that it fades the gradient beam as a whole.
            solid(0xFFFFFFFF.toInt()); paint.shader = beamGlow; paint.alpha = (160 * beamAlpha).toInt(); c.drawPath(beam, paint)
        }
        solid(color("#101419")); c.drawOval(-33f, 13f, 33f, 23f, paint)
        fill(c, carBody, "#675346"); fill(c, carGlass, "#17202a")
        rect(c, -26f, 3f, 26f, 6f, "#aa8d73"); rect(c, -24f, 7f, -12f, 12f, "#ff442e"); rect(c, 12f, 7f, 24f, 12f, "#ff442e")
        rect(c, -6f, 12f, 6f, 16f, "#c4bcb0"); c.restore()

        // The logo fades in while progress goes from 0.32 to 0.62. For example, progress 0.47
        // gives 0.5, so a is 127.
        val logo = ((progress - 0.32f) / 0.30f).coerceIn(0f, 1f)
        if (logo > 0f) {
            c.save(); c.translate(48f, 450f); val s = 0.4888889f; c.scale(s, s)
            val a = (255 * logo).toInt(); solid(0xFFFFFFFF.toInt(), a); logoWhite.forEach { c.drawPath(it, paint) }
            solid(color("#f52231"), a); logoRed.forEach { c.drawPath(it, paint) }; c.restore()
        }
        // Restoring to the count saved at the start undoes the scene transform and any nested
        // saves in one step.
        c.restoreToCount(state)
    }
}

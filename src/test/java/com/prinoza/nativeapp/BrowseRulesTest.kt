/*
 * Checks the pure helpers behind browsing, run under Robolectric so the storage classes get a
 * Context: filter query strings, phone normalisation, price labels, photo swipe paging,
 * recent-view storage and the home cache. Each test passes fixed inputs and compares exact
 * outputs, so any change to a query format, a label or a limit shows up here.
 */
package com.prinoza.nativeapp

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules browsing rests on: filters, prices, phones, photo paging, recent views, home cache. */
@RunWith(AndroidJUnit4::class)
class BrowseRulesTest {
    /**
     * Builds a Car in which only price, currency, negotiability, id and status vary; every other
     * field is fixed filler.
     */
    private fun car(price: String?, currency: String = "IRR", negotiable: Boolean = false, id: String = "c", status: String = "published") =
        Car(id, "u", "t", "", "", "", 2020, null, price, negotiable, currency, "", "", "", "ready", status, emptyList(), "")

    @Test
    fun listingFiltersBuildThePostgrestQuery() {
        assertEquals("&order=created_at.desc,id.desc", ListingFilters().parameters())
        // The brand loses its asterisk, comma and parenthesis, Persian digits become ASCII, the
        // IRR minimum of 500 is scaled by ten to 5000, and the sort label maps to
        // price.asc.nullslast.
        assertEquals(
            "&or=(make.ilike.*kia*,model.ilike.*kia*,trim.ilike.*kia*,title.ilike.*kia*)&year=gte.1395&mileage_km=lte.50000" +
                "&currency=eq.IRR&price=gte.5000&vehicle_status=eq.ready&price_negotiable=eq.true&image_paths=neq.%7B%7D&order=price.asc.nullslast,id.desc",
            ListingFilters(brand = "k*i,a)", minYear = "۱۳۹۵", maxMileage = "50000", minPrice = "500", status = "ready", negotiable = true, photos = true, sort = "ارزان‌ترین").parameters(),
        )
        // A foreign currency is not scaled; an unknown one falls back to IRR; bad bounds add nothing.
        assertEquals("&currency=eq.USD&price=lte.900&order=created_at.desc,id.desc", ListingFilters(maxPrice = "900", currency = "USD").parameters())
        // A minimum written with a comma adds no bound, the unknown currency becomes IRR, and this
        // status value adds no vehicle_status filter.
        assertEquals("&currency=eq.IRR&order=price.desc.nullslast,id.desc", ListingFilters(minPrice = "1,000", currency = "XYZ", sort = "گران‌ترین", status = "همه").parameters())
    }

    @Test
    fun vehicleSpecFiltersQueryAndMatch() {
        val specs = VehicleSpecFilters(minCc = "۱۵۰۰", maxHp = "200", body = "clean", technical = "unknown", thirdParty = "bogus")
        // Persian digits are parsed, the unknown technical value also matches a null column, and
        // the unrecognised thirdParty value adds nothing.
        assertEquals("&engine_cc=gte.1500&engine_power_hp=lte.200&body_condition=eq.clean&and=(or(technical_condition.eq.unknown,technical_condition.is.null))", specs.parameters())
        assertTrue(specs.matches(VehicleCondition(1800, "150", "clean", null, null, "valid")))
        // matches applies the same rules locally: 1200 cc fails the 1500 minimum, and a healthy
        // technical condition fails the unknown one.
        assertFalse(specs.matches(VehicleCondition(1200, "150", "clean", null, null, null)))
        assertFalse(specs.matches(VehicleCondition(1800, "150", "clean", "healthy", null, null)))
        // Min above max, or a number out of range, matches nothing.
        val invalid = VehicleSpecFilters(minCc = "2000", maxCc = "1000")
        // An impossible range becomes id=is.null instead of being silently dropped.
        assertEquals("&id=is.null", invalid.parameters())
        assertFalse(invalid.matches(VehicleCondition()))
        assertEquals("&id=is.null", VehicleSpecFilters(minHp = "5000").parameters())
    }

    @Test
    fun sellerPhonesNormaliseByCountry() {
        assertEquals("IR", ListingPhone.region("ايران"))
        assertEquals("AE", ListingPhone.region("United Arab Emirates"))
        assertEquals("+98", ListingPhone.callingCode("IR"))
        // Persian digits and spaces are accepted and the leading 0 gives way to +98; a 00 prefix
        // needs no region.
        assertEquals("+989121234567", ListingPhone.normalize("۰۹۱۲ ۱۲۳ ۴۵۶۷", "IR"))
        assertEquals("+971501234567", ListingPhone.normalize("00971501234567", null))
        // A number that is too short, or a national number with no region, gives null.
        assertNull(ListingPhone.normalize("0912123", "IR"))
        assertNull(ListingPhone.normalize("09121234567", null))
        // nationalDisplay turns the international form back into the leading-0 form and leaves a
        // national number as it is.
        assertEquals("09121234567", ListingPhone.nationalDisplay("+989121234567", "IR"))
        assertEquals("09121234567", ListingPhone.nationalDisplay("09121234567", "IR"))
    }

    @Test
    fun priceLabelShowsTomanOrTheCurrency() {
        // An IRR price is divided by ten into toman, so 1500000 becomes 150000, with Persian
        // digits and grouping; other currencies keep the amount and show their code.
        assertEquals("۱۵۰٬۰۰۰ تومان", car("1500000").priceLabel())
        assertEquals("۲۵٬۰۰۰ USD", car("25000", "USD").priceLabel())
        assertEquals("قیمت توافقی", car("1500000", negotiable = true).priceLabel())
        assertEquals("قیمت توافقی", car(null).priceLabel())
        // A negotiable or null price reads as negotiable, while a price that does not parse reads
        // as unknown.
        assertEquals("قیمت نامشخص", car("abc").priceLabel())
    }

    @Test
    fun swipePhotoPageFollowsRightToLeftAndStaysInRange() {
        // Arguments are page, page count, horizontal drag, vertical drag and threshold; a drag of
        // 200 past 140 moves forward in right-to-left order.
        assertEquals(1, swipePhotoPage(0, 3, 200f, 10f, 140f))
        assertEquals(0, swipePhotoPage(1, 3, -200f, 10f, 140f))
        // A drag below the threshold, or one that is mostly vertical, stays on the same page.
        assertEquals(1, swipePhotoPage(1, 3, 100f, 0f, 140f))
        assertEquals(1, swipePhotoPage(1, 3, 200f, 300f, 140f))
        // The first and last pages clamp instead of wrapping.
        assertEquals(2, swipePhotoPage(2, 3, 200f, 0f, 140f))
        assertEquals(0, swipePhotoPage(0, 3, -200f, 0f, 140f))
    }

    @Test
    fun recentViewsKeepFiftyNewestFirstPerUser() {
        val views = PelakRecentViews(ApplicationProvider.getApplicationContext())
        // The ids are 61 UUID-shaped values; recording ids[20] again moves it to the front, and
        // the non-UUID string is never kept.
        val ids = (10..70).map { "00000000-0000-4000-8000-0000000000$it" }
        ids.forEach { views.record("u1", it) }
        views.record("u1", ids[20])
        views.record("u1", "not-a-listing-id")
        val kept = views.ids("u1")
        assertEquals(50, kept.size)
        assertEquals(listOf(ids[20], ids[60], ids[59]), kept.take(3))
        assertEquals(emptyList<String>(), views.ids(null))
        views.clear("u1")
        assertEquals(emptyList<String>(), views.ids("u1"))
    }

    @Test
    fun homeCacheIsFreshForHalfAnHourAndKeepsPublishedCards() = runBlocking {
        // Fresh means at most 1_800_000 ms old: exactly that age counts, one millisecond more does
        // not, and a future or zero save time is never fresh.
        assertTrue(homeCacheFresh(1_000_000, 2_800_000))
        assertFalse(homeCacheFresh(1_000_000, 2_800_001))
        assertFalse(homeCacheFresh(2_000, 1_000))
        assertFalse(homeCacheFresh(0, 1_000))
        val cache = PelakHomeCache(ApplicationProvider.getApplicationContext())
        assertNull(cache.read())
        cache.write(listOf(car("1500000", id = "a"), car(null, id = "b", status = "draft"), car("9", "USD", id = "a")))
        val read = cache.read()!!
        // The draft card and the second card that reuses id a are dropped, so only the first card
        // survives.
        assertEquals(listOf("a" to "1500000"), read.map { it.id to it.price })
    }
}

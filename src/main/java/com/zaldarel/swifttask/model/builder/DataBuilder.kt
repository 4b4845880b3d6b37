package com.zaldarel.swifttask.model.builder

import android.content.Context

import com.zaldarel.swifttask.R
import com.zaldarel.swifttask.model.Location
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.model.database.Category
import com.zaldarel.swifttask.model.database.Task
import com.zaldarel.swifttask.model.database.TaskCategory
import com.zaldarel.swifttask.model.database.TaskDate
import com.zaldarel.swifttask.model.database.TaskLocation
import com.zaldarel.swifttask.util.CatchwordIconizer
import com.zaldarel.swifttask.util.DateHelper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Turns free text or a model Task into database rows for the task, its categories, dates and
 * locations, plus the join rows that link them. Each entry point that saves returns the new task's
 * id.
 */
class DataBuilder(val database: AppDatabase, val catchwordIconizer: CatchwordIconizer, val materialColorCodes: Array<String>) {

    val TAG = "DataBuilder"

    companion object {
        private var instance: DataBuilder? = null

        /**
         * Always replaces any existing instance, so builders handed out earlier keep their old
         * dependencies.
         */
        fun createAndGetInstance(database: AppDatabase, catchwordIconizer: CatchwordIconizer, materialColorCodes: Array<String>): DataBuilder {
            instance = DataBuilder(database, catchwordIconizer, materialColorCodes)
            return instance!!
        }

        /**
         * Throws if neither creator method has run yet, because of the non-null assertion.
         */
        fun getInstance(): DataBuilder {
            return instance!!
        }

        /**
         * Once an instance exists, the arguments are ignored and the existing builder is returned.
         */
        fun getSafeInstance(database: AppDatabase, catchwordIconizer: CatchwordIconizer, materialColorCodes: Array<String>): DataBuilder {
            return if (instance == null) createAndGetInstance(database, catchwordIconizer, materialColorCodes) else getInstance()
        }
    }

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")

    /**
     * A name run starts at the beginning of the text with a non-marker character, or at any
     * whitespace, and stops before the next '*', '#' or '@'. Text glued to a marker, up to the
     * next whitespace, therefore never joins the name.
     */
    private val namePattern = Pattern.compile("((^[^*#@]|\\s)[^*#@]*)")
    /**
     * A '#' counts only at the start or after whitespace, so "a#b" holds no category. A lone "#"
     * matches and gives an empty name.
     */
    private val categoryPattern = Pattern.compile("((^#|\\s#)[^#@*\\s]*)")
    private val locationPattern = Pattern.compile("((^@|\\s@)[^#@*\\s]*)")
    /**
     * Also matches the first part of a full "*dd.MM.yyyy" date at the same start index, so callers
     * skip those matches by start position.
     */
    private val currYearDatePattern = Pattern.compile("((^\\*|\\s\\*)[0-9]{2}\\.[0-9]{2}\\.)")
    private val currYearUsDatePattern =Pattern.compile("((^\\*|\\s\\*)[0-9]{2}/[0-9]{2}/)")
    private val fullDatePattern = Pattern.compile("((^\\*|\\s\\*)[0-9]{2}\\.[0-9]{2}\\.[0-9]{4})")
    private val fullUsDatePattern = Pattern.compile("((^\\*|\\s\\*)[0-9]{2}/[0-9]{2}/[0-9]{4})")

    // TASK FROM CHARSEQUENCE

    /**
     * Builds a task and all sub elements and saves them into the database, founded
     * on user given CharSequence
     *
     * @param text the CharSequence given by the user
     *
     * @return the id of the task
     */
    fun buildAndSaveDataFromCharSequence(text: CharSequence): Int {
        // The task row comes first so its id exists. The join rows are written last because they
        // need both the task id and the entity ids.
        val taskId = buildAndSaveTask(text)
        val catIds = buildAndSaveCategories(text)
        val dateIds = buildAndSaveDates(text)
        val locIds = buildAndSaveLocations(text)
        buildAndSaveTaskCategories(taskId, catIds)
        buildAndSaveTaskDates(taskId, dateIds)
        buildAndSaveTaskLocations(taskId, locIds)

        return taskId
    }

    /**
     * Creates a new task and fills it with the name parsed from input
     * The new task is saved into the database and its id is returned
     *
     * @param text the CharSequence from the EditText user inputted String
     *
     * @return the new tasks id
     */
    private fun buildAndSaveTask(text: CharSequence): Int {
        val task = Task()
        task.timeCreated = dateFormat.format(Date())

        val icon: String? = catchwordIconizer.getIconFromCharSequence(text)
        // if non has been found, task will display a generic icon
        task.icon = icon ?: ""

        // Example: "Call mom #family tomorrow" gives the runs "Call mom " and " tomorrow", so the
        // name becomes "Call mom  tomorrow" after trimming; the inner double space stays.
        val matcher = namePattern.matcher(text)

        var name = ""
        while (matcher.find()) {
            name += matcher.group(1)
        }

        // Only plain spaces are removed from the ends; tabs and other whitespace stay.
        while (name.startsWith(" ")) {
            name = name.substring(1)
        }
        while (name.endsWith(" ")) {
            name = name.substring(0, name.length - 1)
        }

        task.name = name

        return database.taskDao().insert(task).toInt()
    }

    /**
     * Creates and saves all categories that are inputted in as much as they
     * do not exist already.
     * The new categories get the next color in the order of the material
     * color codes.
     *
     * @param text the CharSequence from the EditText user inputted String
     *
     * @return ArrayLit of the ids that fit to the categoryNames
     */
    private fun buildAndSaveCategories(text: CharSequence): ArrayList<Int> {

        val matcher = categoryPattern.matcher(text)
        val ids = ArrayList<Int>()

        while (matcher.find()) {
            var catName = matcher.group(1)
            // The match may begin with the whitespace before '#', so everything up to and
            // including the '#' is dropped.
            catName = catName.substring(catName.indexOf('#') + 1)

            val catId = getIdOfCategory(catName)

            // Repeated tags in one text map to the same id and are linked only once.
            if (!ids.contains(catId))
                ids.add(catId!!)
        }

        return ids
    }

    /**
     * Gets the id of a specific category, indexed on the categories name
     * If no entry with the exact given name exists in the database,
     * will be created, an id assigned to it and a color from the
     * materials - color list.
     *
     * @param catName the name of the categorie
     *
     * @return the id of the categorie
     */
    private fun getIdOfCategory(catName: String): Int? {
        val catId: Int?

        val categories = database.categoryDao().findByExactName(catName)

        if (categories.isEmpty()) {
            val category = Category()
            category.name = catName
            // The row is inserted first because the color is chosen from the id the database
            // assigns, and the row is then updated with that color. With 10 color codes, ids 1 to
            // 10 take indices 0 to 9 and id 11 wraps to 0. An empty color array makes the modulo
            // divide by zero.
            val insertResult = database.categoryDao().insert(category)

            catId = insertResult.toInt()
            category.id = catId

            // the color index depends on the id of the new category
            val colorIndex: Int = ((insertResult - 1) % materialColorCodes.size).toInt()
            category.color = materialColorCodes[colorIndex]

            database.categoryDao().update(category)
        } else {
            // If several rows share the name, the first one returned is used.
            catId = categories[0].id
        }

        return catId
    }

    /**
     * Binds a task to all its categories and saves that relation
     * into the database.
     *
     * @param taskId the id of the task
     *
     * @param catIds the ids of the categories of the task
     */
    private fun buildAndSaveTaskCategories(taskId: Int, catIds: ArrayList<Int>) {
        val taskCategories = ArrayList<TaskCategory>()
        for (catId in catIds) {
            taskCategories.add(TaskCategory(taskId, catId))
        }
        // Runs even when the list is empty.
        database.taskCategoryDao().insertAll(taskCategories)
    }

    /**
     * Searches all dates in different formats inputted in the text
     * of the CharSequence and saves them into the database.
     * A date has the following syntax:
     *  1. dd.MM.yyyy
     *  2. MM/dd/yyyy
     *  3. dd.MM.  (*will be set to the current year)
     *  4. MM/dd/  (*will be set to the current year)
     *
     * @param text the CharSequence from the EditText user inputted String
     *
     * @return the ids of all dates found
     */
    private fun buildAndSaveDates(text: CharSequence): ArrayList<Int> {

        val fullDateMatcher: Matcher = fullDatePattern.matcher(text)
        val fullUsDateMatcher: Matcher = fullUsDatePattern.matcher(text)
        val currYearDateMatcher: Matcher = currYearDatePattern.matcher(text)
        val currYearUsDateMatcher: Matcher = currYearUsDatePattern.matcher(text)

        val dateIds = ArrayList<Int>()

        // indcates the beginning of the matches
        val occupiedIndices = ArrayList<Int>()
        // The today and tomorrow keywords, in English or German, are found anywhere in the text,
        // ignoring case. Each adds at most one date however often it appears, and neither takes
        // part in the occupied-index check.
        val inputString = text.toString()

        // check extensively for 'today' and 'tomorrow'

        if (inputString.toLowerCase().contains("*today")
                || inputString.toLowerCase().contains("*heute")) {
            val date = com.zaldarel.swifttask.model.database.Date()
            date.date = DateHelper.todayToDatabaseString()
            dateIds.add(database.dateDao().insert(date).toInt())
        }
        if (inputString.toLowerCase().contains("*tomorrow")
                || inputString.toLowerCase().contains("*morgen")) {
            val date = com.zaldarel.swifttask.model.database.Date()
            date.date = DateHelper.tomorrowToDatabaseString()
            dateIds.add(database.dateDao().insert(date).toInt())
        }

        // check at first for dates with full year set

        while (fullDateMatcher.find()) {
            // The start of every full date is recorded so the short-form loops below can skip that
            // place: "*dd.MM.yyyy" also matches "*dd.MM." at the same index. Full forms must
            // therefore be scanned before short forms.
            occupiedIndices.add(fullDateMatcher.start())
            val date = fullDateMatcher.group(1)
            val cleanedDate = date.substring(date.indexOf("*") + 1)
            val databasedDate = DateHelper.dayMonthYearToDatabaseString(cleanedDate)
            val dateEntity = com.zaldarel.swifttask.model.database.Date()
            dateEntity.date = databasedDate
            // Dates are never reused: every match inserts a new date row, so equal dates in one
            // text give separate rows and ids.
            dateIds.add(database.dateDao().insert(dateEntity).toInt())
        }

        while (fullUsDateMatcher.find()) {
            occupiedIndices.add(fullUsDateMatcher.start())
            val date = fullUsDateMatcher.group(1)
            val cleanedDate = date.substring(date.indexOf("*") + 1)
            val databasedDate = DateHelper.monthDayYearToDatabaseString(cleanedDate)
            val dateEntity = com.zaldarel.swifttask.model.database.Date()
            dateEntity.date = databasedDate

            dateIds.add(database.dateDao().insert(dateEntity).toInt())
        }

        // check for dates at which the year gets set according to today's date

        while (currYearDateMatcher.find()) {
            if (!occupiedIndices.contains(currYearDateMatcher.start())) {
                val date = currYearDateMatcher.group(1)
                val cleanedDate = date.substring(date.indexOf("*") + 1)
                // The current year is appended so "dd.MM." becomes "dd.MM.yyyy" and can go through
                // the same converter as a full date.
                val dateWithCurrYear = cleanedDate + DateHelper.today().get(Calendar.YEAR)
                val databasedDate = DateHelper.dayMonthYearToDatabaseString(dateWithCurrYear)
                val dateEntity = com.zaldarel.swifttask.model.database.Date()
                dateEntity.date = databasedDate

                dateIds.add(database.dateDao().insert(dateEntity).toInt())
            }
        }

        while (currYearUsDateMatcher.find()) {
            if (!occupiedIndices.contains(currYearUsDateMatcher.start())) {
                val date = currYearUsDateMatcher.group(1)
                val cleanedDate = date.substring(date.indexOf("*") + 1)
                // Likewise "MM/dd/" becomes "MM/dd/yyyy" before conversion.
                val dateWithCurrYear = cleanedDate + DateHelper.today().get(Calendar.YEAR)
                val databasedDate = DateHelper.monthDayYearToDatabaseString(dateWithCurrYear)
                val dateEntity = com.zaldarel.swifttask.model.database.Date()
                dateEntity.date = databasedDate

                dateIds.add(database.dateDao().insert(dateEntity).toInt())
            }
        }

        return dateIds
    }

    /**
     * Binds a task to all its dates and saves that relation
     * into the database.
     *
     * @param taskId the id of the task
     *
     * @param dateIds the ids of the dates of the task
     */
    private fun buildAndSaveTaskDates(taskId: Int, dateIds: ArrayList<Int>) {
        val taskDates = ArrayList<TaskDate>()
        for (dateId in dateIds) {
            taskDates.add(TaskDate(taskId, dateId))
        }
        database.taskDateDao().insertAll(taskDates)
    }

    /**
     * Searches all clocation that are defined with an '@' inputted in
     * the text of the CharSequence and saves them into the databse.
     *
     * @param text the CharSequence from the EditText user inputted String
     *
     * @return the ids of all location found
     */
    private fun buildAndSaveLocations(text: CharSequence): ArrayList<Int> {

        val matcher = locationPattern.matcher(text)
        val ids = ArrayList<Int>()

        while (matcher.find()) {
            var locName = matcher.group(1)
            // As with categories, the optional leading whitespace and the '@' are cut off.
            locName = locName.substring(locName.indexOf('@') + 1)

            val locId = getIdOfLocation(locName)

            if (!ids.contains(locId))
                ids.add(locId!!)
        }

        return ids
    }

    /**
     * Gets the id of a specific location, indexed on the location name
     *
     * @param locName the name of the location
     *
     * @return the id of the location
     */
    private fun getIdOfLocation(locName: String): Int? {
        return getIdOfLocation(Location(locName))
    }

    /**
     * Gets the id of a specific location, indexed on the location name
     * If no entry with the given name exists in the database,
     * a new id will be assigned to and it so saved into the database.
     *
     * @param location the location
     *
     * @return the id of the location
     */
    private fun getIdOfLocation(location: Location): Int? {
        val locId: Int?

        val locations = database.locationDao().findByName(location.name)

        // Unlike a new category, a new location gets no color and needs no second update.
        if (locations.isEmpty()) {
            val locationEntity = com.zaldarel.swifttask.model.database.Location()
            locationEntity.name = location.name
            locId = database.locationDao().insert(locationEntity).toInt()
        } else {
            locId = locations[0].id
        }

        return locId
    }

    /**
     * Binds a task to all its locations and saves that relation
     * into the database.
     *
     * @param taskId the id of the task
     *
     * @param locIds the ids of the locations of the task
     */
    private fun buildAndSaveTaskLocations(taskId: Int, locIds: ArrayList<Int>) {
        val taskLocations = ArrayList<TaskLocation>()
        for (locId in locIds) {
            taskLocations.add(TaskLocation(taskId, locId))
        }
        database.taskLocationDao().insertAll(taskLocations)
    }

    // TASK FROM OBJECT

    /**
     * Builds a task and all of its sub elements from an existing Task object and saves all of them
     * into the database.
     *
     * @param task the Task object to be saved
     *
     * @return the task id of the inserted task
     */
    fun buildAndSaveDataFromObject(task: com.zaldarel.swifttask.model.Task): Int {
        // Same order as buildAndSaveDataFromCharSequence: the task, then the entities, then the
        // join rows.
        val taskId = buildAndSaveTask(task)
        val catIds = buildAndSaveCategories(task)
        val dateIds = buildAndSaveDates(task)
        val locIds = buildAndSaveLocations(task)
        buildAndSaveTaskCategories(taskId, catIds)
        buildAndSaveTaskDates(taskId, dateIds)
        buildAndSaveTaskLocations(taskId, locIds)

        return taskId
    }

    /**
     * Creates a new task and fills it with the data of the given Task object
     * The new task is saved into the database and its id is returned
     *
     * @param task the Task object to be saved
     */
    fun buildAndSaveTask(task: com.zaldarel.swifttask.model.Task): Int {
        val entityTask = com.zaldarel.swifttask.model.database.Task()
        entityTask.timeCreated = dateFormat.format(task.timeCreated)
        entityTask.name = task.name.toString()
        entityTask.note = task.note.toString()

        entityTask.isRecurring = task.isRecurring
        entityTask.intervalDay = task.intervalDay
        entityTask.intervalType = task.intervalType
        entityTask.isPinned = task.isPinned

        // all text from a task is most likely to be located in the name/note area,
        // but not necessarily
        val allTaskStrings: String = entityTask.name + " " + entityTask.note + " " +
                task.getCategoriesAsString() + " " + task.getLocationsAsString()

        val icon: String? = catchwordIconizer.getIconFromCharSequence(allTaskStrings)
        // if non has been found, task will display a generic icon
        entityTask.icon = icon ?: ""

        return database.taskDao().insert(entityTask).toInt()
    }

    /**
     * Creates and saves all categories that are inputted in as much as they
     * do not exist already.
     * The new categories get the next color in the order of the material
     * color codes.
     *
     * @param task the Task object to be saved
     *
     * @return ArrayLit of the ids that fit to the categoryNames
     */
    fun buildAndSaveCategories(task: com.zaldarel.swifttask.model.Task): ArrayList<Int> {
        val catIds = ArrayList<Int>()

        for (category in task.categories) {
            val catId = getIdOfCategory(category.name)
            if (!catIds.contains(catId))
                // Duplicate category names in the task collapse to one id, and existing categories
                // are reused by exact name.
                catIds.add(catId!!)
        }

        return catIds
    }

    /**
     * Saves tasks dates into the database.
     *
     * @param task the Task object to be saved
     *
     * @return ArrayList of the ids that fit to the dates saved
     */
    fun buildAndSaveDates(task: com.zaldarel.swifttask.model.Task): ArrayList<Int> {
        val dateIds = ArrayList<Int>()

        for (date in task.dates) {
            // Every entry of task.dates must be non-null, or the assertion throws. Each date is
            // inserted as a new row, without reuse.
            val databasedDate = DateHelper.toDatabaseString(date!!)

            val databaseDate = com.zaldarel.swifttask.model.database.Date()
            databaseDate.date = databasedDate

            dateIds.add(database.dateDao().insert(databaseDate).toInt())
        }

        return dateIds
    }

    /**
     * Takes all locations inputted in task and saves them into the database.
     *
     * @param task the Task object to be saved
     *
     * @return ArrayList of the ids that fit to the locations saved
     */
    fun buildAndSaveLocations(task: com.zaldarel.swifttask.model.Task): ArrayList<Int> {
        val locIds = ArrayList<Int>()

        for (location in task.locations) {
            val locId = getIdOfLocation(location)
            if (!locIds.contains(locId))
                locIds.add(locId!!)
        }

        return locIds
    }

    // ASSISTANT

    /**
     * Builds a task and all- or subelements from a CharSequence from the assistants input editText.
     * As the assistant does not support further inputs other than text, only categories are extra
     * saved into the database.
     * The task will get instantly saved into the database.
     *
     * @param text the CharSequence given by the selected text
     *
     * @return the task id
     */
    fun buildAndSaveDataFromAssistantCharSequence(text: CharSequence): Int {
        // Only the task and its categories are written; dates and locations in the text are not
        // parsed here.
        val taskId = buildAndSaveAssistantTask(text)
        val categoryIds = buildAndSaveAssistantCategories(text)
        buildAndSaveTaskCategories(taskId, categoryIds)

        return taskId
    }

    /**
     * Creates a new task and fills it with the name parsed from input text
     * The new task is saved into the database and its id is retrieved and returned.
     *
     * @param text the CharSequence from the EditText user inputted String
     *
     * @return the new tasks id
     */
    private fun buildAndSaveAssistantTask(text: CharSequence): Int {
        val task = Task()
        task.timeCreated = dateFormat.format(Date())

        val icon: String? = catchwordIconizer.getIconFromCharSequence(text)
        // if non has been found, task will display a generic icon
        task.icon = icon ?: ""

        // replace all category catchwords from string inputted by user
        val textWithoutCategories = assistantCategoryPattern.matcher(text).replaceAll("")

        // Category phrases were removed above, so "Buy milk category shopping" yields the name
        // "Buy milk ". No trimming follows here, so the trailing space is stored.
        val matcher = namePattern.matcher(textWithoutCategories)

        var name = ""
        while (matcher.find()) {
            name += matcher.group(1)
        }

        task.name = name
        return database.taskDao().insert(task).toInt()
    }

    /**
     * Matches "category" or "kategorie", with the first letter in either case, then one whitespace
     * and the following word. Property initializers run in declaration order, but this one is only
     * read from methods, which run after construction.
     */
    private val assistantCategoryPattern = Pattern.compile("(((c|C)ategory|(k|K)ategorie)\\s[^\\s]*)")

    /**
     * Searches for all categories and saves them into the database.
     * If a categorie already exists in the database, no new categorie will be saved but
     * an already established categorie will be used.
     *
     * @param text the CharSequence from the EditText user inputted String formatted for the assistant
     *
     * @return the category ids
     */
    private fun buildAndSaveAssistantCategories(text: CharSequence): ArrayList<Int> {
        val matcher = assistantCategoryPattern.matcher(text)

        val categoryIds = ArrayList<Int>()
        while (matcher.find()) {
            // The category name is what follows the first space, e.g. "shopping" from "category
            // shopping".
            val categoryName = matcher.group(1).let { it.substring(it.indexOf(' ') + 1) }
            val categoryId = getIdOfCategory(categoryName)

            if (!categoryIds.contains(categoryId))
                categoryIds.add(categoryId!!)

        }

        return categoryIds
    }

    // ONLY REGEX

    fun buildTaskFromString(input: String): com.zaldarel.swifttask.model.Task {
        // Parses only; nothing is written to the database.
        val task = com.zaldarel.swifttask.model.Task("")

        task.name = getNameFromString(input)
        task.categories = getCategoriesFromString(input)
        task.dates = ArrayList(getDatesFromString(input))
        task.locations = getLocationsFromString(input)

        return task
    }

    private fun getNameFromString(text: String): CharSequence {
        val matcher = namePattern.matcher(text)

        var name = ""
        while (matcher.find()) {
            name += matcher.group(1)
        }

        // Only leading spaces are removed here; a trailing space before a marker stays in the
        // name.
        while (name.startsWith(" ")) {
            name = name.substring(1)
        }

        return name
    }

    private fun getCategoriesFromString(text: String): ArrayList<com.zaldarel.swifttask.model.Category> {
        val matcher = categoryPattern.matcher(text)
        val categories = ArrayList<com.zaldarel.swifttask.model.Category>()

        while (matcher.find()) {
            val categoryName = matcher.group(1).let { it.substring(it.indexOf('#') + 1) }
            categories.add(com.zaldarel.swifttask.model.Category(categoryName))
        }

        return categories
    }

    /**
     * This is the same scan as buildAndSaveDates, but nothing is saved.
     */
    private fun getDatesFromString(text: String): ArrayList<java.util.Date> {

        val fullDateMatcher: Matcher = fullDatePattern.matcher(text)
        val fullUsDateMatcher: Matcher = fullUsDatePattern.matcher(text)
        val currYearDateMatcher: Matcher = currYearDatePattern.matcher(text)
        val currYearUsDateMatcher: Matcher = currYearUsDatePattern.matcher(text)

        val dates = ArrayList<java.util.Date>()

        // indcates the beginning of the matches
        val occupiedIndices = ArrayList<Int>()

        if (text.toLowerCase().contains("*today") || text.toLowerCase().contains("*heute"))
            dates.add(DateHelper.todayMidnight().time)
        if (text.toLowerCase().contains("*tomorrow") || text.toLowerCase().contains("*morgen"))
            dates.add(DateHelper.nextMidnight().time)

        // check at first for dates with full year set

        while (fullDateMatcher.find()) {
            occupiedIndices.add(fullDateMatcher.start())
            val date = fullDateMatcher.group(1)
            val cleanedDate = date.substring(date.indexOf("*") + 1)
            dates.add(DateHelper.dayMonthYearToDate(cleanedDate))
        }

        while (fullUsDateMatcher.find()) {
            occupiedIndices.add(fullUsDateMatcher.start())
            val date = fullUsDateMatcher.group(1)
            val cleanedDate = date.substring(date.indexOf("*") + 1)
            dates.add(DateHelper.monthDayYearToDate(cleanedDate))
        }

        // check for dates at which the year gets set according to today's date

        while (currYearDateMatcher.find()) {
            if (!occupiedIndices.contains(currYearDateMatcher.start())) {
                val date = currYearDateMatcher.group(1)
                val cleanedDate = date.substring(date.indexOf("*") + 1)
                val cleanedDateWithCurrYear = cleanedDate + DateHelper.today().get(Calendar.YEAR)
                dates.add(DateHelper.dayMonthYearToDate(cleanedDateWithCurrYear))
            }
        }

        while (currYearUsDateMatcher.find()) {
            if (!occupiedIndices.contains(currYearUsDateMatcher.start())) {
                val date = currYearUsDateMatcher.group(1)
                val cleanedDate = date.substring(date.indexOf("*") + 1)
                val cleanedDateWithCurrYear = cleanedDate + DateHelper.today().get(Calendar.YEAR)
                dates.add(DateHelper.monthDayYearToDate(cleanedDateWithCurrYear))
            }
        }

        return dates
    }

    private fun getLocationsFromString(text: String): ArrayList<Location> {
        val matcher = locationPattern.matcher(text)
        val locations = ArrayList<Location>()

        while (matcher.find()) {
            val locationName = matcher.group(1).let { it.substring(it.indexOf('@') + 1) }
            locations.add(Location(locationName))
        }

        return locations
    }

    /**
     * Inserts all preset categories
     */
    fun insertAllPresets(context: Context) {
        // Goes through getIdOfCategory, so presets already present under the exact name are not
        // inserted again, and new ones get their color from their id.
        val presetCategories = context.resources.getStringArray(R.array.preset_categories)
        for (categoryName in presetCategories) {
            getIdOfCategory(categoryName)
        }
    }

    /**
     * Removes all entries from SwiftTask´s intersection tables which have no matching task.
     * If a task is deleted, this can cause these stumps, as they only contain id´s and not
     * the data itself.
     */
    fun cleanDatabase() {
        database.taskCategoryDao().deleteStumps()
        database.taskLocationDao().deleteStumps()
        database.taskDateDao().deleteStumps()
        // date entities have no task reference themselves, so they are cleaned after the task-date relations
        database.dateDao().deleteStumps()
    }
}

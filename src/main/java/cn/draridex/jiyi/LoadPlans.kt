/*
 * Fetches the payment catalog and returns only its plans array.
 */
package cn.draridex.jiyi

/**
 * A catalog answer without a plans array makes getJSONArray throw.
 */
suspend fun loadPlans(repository: AccountRepository) =
    repository.call("/payments/catalog").getJSONArray("plans")

/*
 * Fetches the member's subscription record from the repository's subscription endpoint.
 */
package cn.draridex.jiyi

suspend fun loadMember(repository: AccountRepository) =
    repository.call("/subscription")

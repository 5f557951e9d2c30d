/*
 * Binds each connection row and deletes a connection once the user confirms in a dialog. The
 * delete runs on RealmExecutor's scope, and the remaining rows then replace the adapter's contents
 * on the main thread.
 */
package com.dradavo.plusauth2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 接続先リストの行: サイト名、ユーザ名、削除ボタン
 */
class ListArrayAdapter(context: Context, resource: Int) : ArrayAdapter<ListItem>(context, resource) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item, parent, false)
        // Recycled rows keep their view holder in the tag, so findViewById runs only when a row is
        // inflated.
        val holder = view.tag as? ViewHolder ?: ViewHolder(
            view.findViewById(R.id.item_title),
            view.findViewById(R.id.item_description),
            view.findViewById(R.id.delete_button)
        ).also { view.tag = it }
        val item = getItem(position) ?: return view
        holder.titleView.text = item.title
        holder.descriptionView.text = item.description
        // Set on every bind, so a recycled row deletes the item it now shows and not the one it
        // was first made for.
        holder.deleteIcon.setOnClickListener { confirmDelete(item) }
        return view
    }

    private fun confirmDelete(item: ListItem) {
        AlertDialog.Builder(context)
            .setTitle(R.string.user_delete_dialog_title)
            .setMessage(R.string.user_delete_dialog_message)
            .setPositiveButton("OK") { _, _ ->
                RealmExecutor.coroutineScope.launch {
                    val items = deleteConnection(item.siteid.toInt())
                    withContext(Dispatchers.Main) { clear(); addAll(items) }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // 接続先を削除し、認証モード1〜4のユーザにsite_idを順番に振り直し、残った接続先を振り直したsite_idで返す
    private fun deleteConnection(siteId: Int): List<ListItem> {
        setRealm(Realm.getDefaultInstance())
        getRealm().executeTransaction {
            getRealm().where(AuthDB::class.java).equalTo("site_id", siteId).findFirst()?.deleteFromRealm()
            // Records with auth_mode 1 to 4 (both ends included) are renumbered 0, 1, 2... in
            // result order; e.g. sites 0, 1, 2 become 0, 1 after site 1 is deleted. Records
            // outside that range keep their site_id.
            getRealm().where(AuthDB::class.java).between("auth_mode", 1, 4).findAll()
                .forEachIndexed { index, db -> db.site_id = index }
        }
        // Mapped to ListItem before close, because Realm objects can't be read once their instance
        // is closed.
        val items = getRealm().where(AuthDB::class.java).findAll()
            .map { ListItem(it.site_name, it.user_name, it.site_id.toString()) }
        getRealm().close()
        return items
    }
}

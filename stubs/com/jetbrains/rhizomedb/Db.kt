// Stand-in for the host's entity store (rhizomedb): a small in-memory store of entities.
package com.jetbrains.rhizomedb

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

interface Entity

open class LegacyEntity : Entity

internal object Store {
  val entities = CopyOnWriteArrayList<Entity>()

  /** Counts the committed changes. */
  val revision = MutableStateFlow(0L)
}

class ChangeScope internal constructor() {
  fun <T : Entity> new(kClass: KClass<T>): T = add(kClass.java.getDeclaredConstructor().newInstance())

  fun <T : Entity> add(entity: T): T = entity.also { Store.entities.add(it) }

  fun delete(entity: Entity) {
    Store.entities.remove(entity)
  }
}

/** Runs [block] as one change and commits it. */
fun <T> change(block: ChangeScope.() -> T): T =
  synchronized(Store) { ChangeScope().block() }.also { Store.revision.update { it + 1 } }

fun Entity.exists(): Boolean = this in Store.entities

inline fun <reified E : Entity, V> lookupOne(property: KProperty1<E, V>, value: V): E? =
  entities(E::class).firstOrNull { property.get(it) == value }

fun <E : Entity> entities(kClass: KClass<E>): List<E> = Store.entities.filterIsInstance(kClass.java)

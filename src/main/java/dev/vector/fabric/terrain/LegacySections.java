/*
 * Keeps the list of render chunks behind a list of RenderChunkInfo entries, plus a map from each
 * chunk back to its info. Every sync passes the chunk list to TerrainBatch1211.updateVisibility.
 * wrap turns an iterator over those chunks back into one over their infos.
 */
package dev.vector.fabric.terrain;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.util.IdentityHashMap;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

public final class LegacySections {
   private final ObjectArrayList<ChunkRenderDispatcher.RenderChunk> chunks = new ObjectArrayList<>();
   private final IdentityHashMap<ChunkRenderDispatcher.RenderChunk, LevelRenderer.RenderChunkInfo> infos = new IdentityHashMap<>();
   public ObjectArrayList<ChunkRenderDispatcher.RenderChunk> sync(ObjectArrayList<LevelRenderer.RenderChunkInfo> source) {
      // The cache is rebuilt only when the source differs in length, in the chunk at any position,
      // or in the info mapped to that chunk; a chunk listed twice maps to its last info.
      boolean same = source.size() == chunks.size(); for (int i = 0; same && i < source.size(); i++) same = source.get(i).f_109839_ == chunks.get(i) && infos.get(chunks.get(i)) == source.get(i);
      if (!same) { chunks.clear(); infos.clear(); for (var info : source) { chunks.add(info.f_109839_); infos.put(info.f_109839_, info); } }
      TerrainBatch1211.updateVisibility(chunks); return chunks;
   }
   public ObjectListIterator<LevelRenderer.RenderChunkInfo> wrap(ObjectListIterator<ChunkRenderDispatcher.RenderChunk> source) {
      return new ObjectListIterator<>() {
         public boolean hasNext() { return source.hasNext(); }
         public boolean hasPrevious() { return source.hasPrevious(); }
         public int nextIndex() { return source.nextIndex(); }
         public int previousIndex() { return source.previousIndex(); }
         // A chunk that the last sync did not add maps to null.
         public LevelRenderer.RenderChunkInfo next() { return infos.get(source.next()); }
         public LevelRenderer.RenderChunkInfo previous() { return infos.get(source.previous()); }
      };
   }
}

/*
 * Builds a bounding-volume tree over the groups of a ModelInstances and answers camera and light
 * queries by walking it. Each group gets one Block holding per-instance hashes and the group's
 * extent, and tree leaves refer to blocks by index. Depending on how the previous index relates to
 * the new one, the constructors build the tree from scratch, share the previous tree, refit only
 * changed leaves after a sparse remap or pose delta, or merge added groups into a refitted tree.
 * Capture turns the blocks into a Snapshot of per-block material and triangle records, cached by
 * texture availability revision, and a Snapshot's Cursor folds the instance hashes lying in a
 * light's range into a LampGeometry.Stamp. Static counters record which path each build and
 * capture took, and diagnostics reports them.
 */
package com.melroro.pz3d;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.joml.FrustumIntersection;

/**
 * Volume backend for models already versioned by {@link ModelInstances}.
 */
final class ModelInstanceShadows {
    /**
     * A node is a leaf when block is zero or more (an index into blocks) and internal when block
     * is -1; firstBlock and lastBlock are the lowest and highest leaf indices beneath it.
     */
    private record Node(MeshBounds bounds,int block,Node left,Node right,int height,
                        int firstBlock,int lastBlock){
        Node(MeshBounds bounds,int block,Node left,Node right){
            // Derives height and the leaf index range from the children, so a leaf has height 1
            // and range block..block. Example: a parent of leaves 3 and 7 gets height 2,
            // firstBlock 3, lastBlock 7. The range is only a min/max, so it can span indices that
            // are not under the node.
            this(bounds,block,left,right,
                    1+Math.max(left==null?0:left.height,
                            right==null?0:right.height),
                    block>=0?block:Math.min(left==null?
                                    Integer.MAX_VALUE:left.firstBlock,
                            right==null?Integer.MAX_VALUE:
                                    right.firstBlock),
                    block>=0?block:Math.max(left==null?Integer.MIN_VALUE:
                                    left.lastBlock,
                            right==null?Integer.MIN_VALUE:
                                    right.lastBlock)
            );
        }
    }
    /**
     * Material hash and triangle count of one block, as read for one texture revision.
     */
    private record Captured(Block block,long material,int triangles){}
    /**
     * Ties a captured record to the availability revision it was built under.
     */
    private record MaterialCapture(long revision,Captured value){}
    private static final class Block{
        final ModelInstances.Group group;
        final long[] hashes;
        final MeshBounds bounds;
        /**
         * True only when every surface texture is null or a ModelTexture; only such blocks keep a
         * cached capture between calls.
         */
        final boolean reusable;
        private volatile MaterialCapture cachedCapture;

        Block(ModelInstances.Group group,long[] hashes,MeshBounds bounds){
            this.group=group;
            this.hashes=hashes;
            this.bounds=bounds;
            boolean stable=true;
            for(Ground.Batch batch:group.surfaces()){
                Object texture=batch.texture();
                if(texture!=null&&!(texture instanceof ModelTexture)){
                    stable=false;
                    break;
                }
            }
            reusable=stable;
        }

        /**
         * Reuses the cached record when the revision matches. Otherwise triangles are the opaque
         * array length divided by 27, plus the vertex array length divided by 30 for each surface
         * with a non-zero texture id, and material chains mix over every id (0 for a null
         * texture). Example: an opaque length of 270 plus one textured surface of 60 vertices
         * gives 10+2=12 triangles.
         */
        Captured capture(long revision){
            MaterialCapture cached=cachedCapture;
            if(reusable&&cached!=null&&cached.revision==revision){
                // The counters are plain longs, so updates take the class lock, which is the same
                // lock diagnostics holds while reading them.
                synchronized(ModelInstanceShadows.class){captureReuses++;}
                return cached.value;
            }
            int triangles=group.template().mesh().opaque().length/27;
            long material=0;
            for(Ground.Batch batch:group.surfaces()){
                int id=batch.texture()==null?0:batch.texture().getID();
                material=mix(material^id);
                if(id!=0)triangles+=batch.vertices().length/30;
            }
            Captured captured=new Captured(this,material,triangles);
            synchronized(ModelInstanceShadows.class){captureBuilds++;}
            // Caches only when the requested revision is still the current one, so a record built
            // for an older revision is returned but never stored.
            if(reusable&&revision==ModelTexture.availabilityRevision()){
                cachedCapture=new MaterialCapture(revision,captured);
            }
            return captured;
        }
    }
    /**
     * These three counters are written under the class lock; the LongAdders below are updated
     * without locking.
     */
    static long captureBuilds;
    static long captureReuses;
    static long snapshotReuses;
    private static final LongAdder refitCount=new LongAdder();
    private static final LongAdder refitVisited=new LongAdder();
    private static final LongAdder refitAllocated=new LongAdder();
    private static final LongAdder sparseRefitCount=new LongAdder();
    private static final LongAdder treeBuildCount=new LongAdder();
    private static final LongAdder replacementRefitCount=new LongAdder();
    private static final LongAdder addedGroupCount=new LongAdder();

    /**
     * Concatenates " name=value" pairs, with the pose delta pairs from ModelInstances inserted in
     * the middle.
     */
    static synchronized String diagnostics(){
        return " modelIndexPoseDeltaRefits="+
                poseDeltaRefitCount.sum()+
                " modelIndexPoseDeltaVisited="+
                poseDeltaVisitedCount.sum()+
                " modelIndexPoseDeltaAllocated="+
                poseDeltaAllocatedCount.sum()+
                " modelIndexPoseDeltaFallbacks="+
                poseDeltaFallbackCount.sum()+
                ModelInstances.poseDeltaDiagnostics()+
                " shadowRecordBuilds="+
                captureBuilds+" shadowRecordReuses="+
                captureReuses+" shadowSnapshotReuses="+
                snapshotReuses+" modelIndexRefits="+
                refitCount.sum()+" modelIndexRefitVisited="+
                refitVisited.sum()+
                " modelIndexRefitAllocated="+
                refitAllocated.sum()+" modelIndexSparseRefits="+
                sparseRefitCount.sum()+
                " modelIndexTreeBuilds="+
                treeBuildCount.sum()+
                " modelIndexReplacementRefits="+
                replacementRefitCount.sum()+
                " modelIndexAddedGroups="+
                addedGroupCount.sum();
    }

    /**
     * Arrays use identity equality, so entries are keyed by the exact records array and drop out
     * once that array is unreachable; the value is a WeakReference so an entry does not keep its
     * Block alive.
     */
    private static final Map<float[],WeakReference<Block>> blockCache=
            Collections.synchronizedMap(new WeakHashMap<>());

    private final List<Block> blocks;
    /**
     * Null when no block has bounds.
     */
    private final Node root;
    private final boolean allReusable;
    /**
     * Null until cameraTreeSafe first computes it; the pose delta constructor may also preset it.
     */
    private volatile Boolean treeSafeCache;
    private volatile SnapshotCapture snapshotCache;

    /**
     * True only when every block has non-null, finite bounds with each minimum at or below its
     * maximum. Concurrent first calls may each compute the value, but they agree, so caching it
     * without a lock gives the same answer.
     */
    boolean cameraTreeSafe(){
        Boolean cached=treeSafeCache;
        if(cached==null){
            cached=blocks.stream().allMatch(
                    block->isValidBounds(block.bounds));
            treeSafeCache=cached;
        }
        return cached;
    }

    private static boolean isValidBounds(MeshBounds bounds){
        return bounds!=null&&Float.isFinite(bounds.x0())&&
                Float.isFinite(bounds.y0())&&Float.isFinite(bounds.z0())&&
                Float.isFinite(bounds.x1())&&Float.isFinite(bounds.y1())&&
                Float.isFinite(bounds.z1())&&bounds.x0()<=bounds.x1()&&
                bounds.y0()<=bounds.y1()&&bounds.z0()<=bounds.z1();
    }

    ModelInstanceShadows(ModelInstances instances){this(instances,(ModelInstanceShadows)null);}
    ModelInstanceShadows(ModelInstances instances,ModelInstanceShadows previous){
        this(instances,previous,null);
    }
    ModelInstanceShadows(ModelInstances instances,ModelInstanceShadows previous,int[] sparse){
        this(instances,previous,sparse,false);
    }
    /**
     * sparse, when given, maps each previous block index to its new group index, or -1 for a
     * removed group. replacement allows new groups that no previous block maps to.
     */
    ModelInstanceShadows(ModelInstances instances,ModelInstanceShadows previous,
                         int[] sparse,boolean replacement){
        int[] added=null;
        int[] oldToNew=null;
        if(sparse!=null){
            // The mapping must have exactly one entry per previous block.
            if(previous==null||sparse.length!=previous.blocks.size()){
                throw new IllegalArgumentException(
                        "Foreign sparse model index");
            }
            // Indexed by new group index, each slot holds the old block index that maps to it, or
            // -1.
            oldToNew=new int[instances.groups().size()];
            Arrays.fill(oldToNew,-1);
            int covered=0;
            for(int oldIndex=0;oldIndex<sparse.length;oldIndex++){
                int newIndex=sparse[oldIndex];
                // Rejects a target outside the new range or one already claimed. Example: sparse
                // {1,1} throws on the second entry because slot 1 is already filled.
                if(newIndex<-1||newIndex>=oldToNew.length||
                        newIndex>=0&&oldToNew[newIndex]>=0){
                    throw new IllegalArgumentException(
                            "Invalid sparse model index");
                }
                if(newIndex>=0){
                    oldToNew[newIndex]=oldIndex;
                    covered++;
                }
            }
            // Without replacement, every new group must be covered by some previous block.
            if(covered!=oldToNew.length&&!replacement){
                throw new IllegalArgumentException(
                        "Incomplete sparse model index");
            }
            // Collects the uncovered new indices in ascending order. Example: four new groups with
            // sparse {0,2} give added {1,3}.
            if(covered!=oldToNew.length){
                added=new int[oldToNew.length-covered];
                int count=0;
                for(int i=0;i<oldToNew.length;i++)if(oldToNew[i]<0)
                    added[count++]=i;
            }
        }
        List<Block> source=previous==null?new ArrayList<>():
                new ArrayList<>(instances.groups().size());
        for(ModelInstances.Group group:instances.groups()){
            int newIndex=source.size();
            // Without a sparse mapping, new and old blocks are paired by equal position.
            int oldIndex=oldToNew==null?newIndex:oldToNew[newIndex];
            Block old=previous!=null&&oldIndex>=0&&oldIndex<
                    previous.blocks.size()?previous.blocks.get(oldIndex):null;
            // The shared records cache is consulted only when there is no sparse mapping.
            source.add(blockFor(group,old,sparse==null));
        }
        blocks=List.copyOf(source);
        allReusable=blocks.stream().allMatch(block->block.reusable);
        if(sparse!=null){
            // very deep trees are rebuilt instead of refitted on replacement
            boolean localRefit=!replacement||previous.root==null||
                    previous.root.height<60;
            // Bits are indexed by old block index and mark slots whose leaf must be remapped or
            // refitted.
            BitSet changedSlots=new BitSet(sparse.length);
            for(int oldIndex=0;oldIndex<sparse.length&&localRefit;
                oldIndex++){
                int newIndex=sparse[oldIndex];
                MeshBounds oldBounds=previous.blocks.get(oldIndex).bounds;
                MeshBounds newBounds=newIndex<0?null:
                        blocks.get(newIndex).bounds;
                // A surviving block that gains or loses bounds would need a leaf inserted or
                // removed, which refitSparse cannot do, so such cases take one of the general
                // paths below.
                if(newIndex>=0&&oldBounds==null!=(newBounds==null)){
                    localRefit=false;
                    break;
                }
                // A removed slot (-1) always differs from its old index, so removals are marked
                // too. An unmarked slot keeps both its index and its bounds, which is what lets
                // refitSparse return untouched subtrees as they are.
                if(newIndex!=oldIndex||
                        !Objects.equals(oldBounds,newBounds)){
                    changedSlots.set(oldIndex);
                }
            }
            if(localRefit){
                int[] metrics=new int[2];
                // The sparse array itself, old index to new index, is passed as the remap for
                // leaves.
                Node refitted=refitSparse(previous.root,sparse,
                        changedSlots,metrics);
                if(added!=null){
                    int live=0;
                    // Keeps, in place, only the added groups that have bounds; they are built into
                    // one subtree and joined to the refitted root under a single new node.
                    for(int index:added)if(blocks.get(index).bounds!=
                            null)added[live++]=index;
                    refitted=mergeNodes(refitted,buildTree(
                            added,0,live));
                    addedGroupCount.add(live);
                }
                root=refitted;
                if(replacement)replacementRefitCount.increment();
                else sparseRefitCount.increment();
                refitVisited.add(metrics[0]);
                refitAllocated.add(metrics[1]);
                return;
            }
        }
        // The general path shares or refits the previous tree only when the block count is
        // unchanged and no block gained or lost bounds; leaves are matched by position.
        boolean nodesReused=previous!=null&&
                previous.blocks.size()==blocks.size();
        boolean boundsChanged=false;
        for(int i=0;nodesReused&&i<blocks.size();i++){
            MeshBounds oldBounds=previous.blocks.get(i).bounds;
            MeshBounds newBounds=blocks.get(i).bounds;
            if(oldBounds==null!=(newBounds==null)){nodesReused=false;break;}
            boundsChanged|=!Objects.equals(oldBounds,newBounds);
        }
        if(nodesReused){
            int[]metrics=new int[2];
            // With no bounds changed, the previous root is shared without walking it, and both
            // metrics stay zero.
            root=boundsChanged?refitNode(previous.root,metrics):previous.root;
            refitCount.increment();
            refitVisited.add(metrics[0]);
            refitAllocated.add(metrics[1]);
            return;
        }
        // Full rebuild over the indices of blocks that have bounds.
        int[]valid=new int[blocks.size()];int count=0;
        for(int i=0;i<blocks.size();i++){
            if(blocks.get(i).bounds!=null)valid[count++]=i;
        }
        root=buildTree(valid,0,count);treeBuildCount.increment();
    }
    private static final LongAdder poseDeltaRefitCount=new LongAdder();
    private static final LongAdder poseDeltaVisitedCount=new LongAdder();
    private static final LongAdder poseDeltaAllocatedCount=new LongAdder();
    private static final LongAdder poseDeltaFallbackCount=new LongAdder();

    /**
     * Returns the previous Block when it wraps the same group object, then a cached Block for the
     * same group, and otherwise computes new hashes. The head hash mixes the template hash with
     * the owner hash code and the control hash code shifted into the upper 32 bits. Each instance
     * hash chains mix over the first 16 floats of that instance's 29-float slice of records, so
     * instance 2 reads records[58..73].
     */
    private static Block blockFor(ModelInstances.Group group,Block previous,
                                  boolean shared){
        if(previous!=null&&previous.group==group)return previous;
        if(shared){
            WeakReference<Block> ref=blockCache.get(group.records());
            Block cached=ref==null?null:ref.get();
            // Another group can share the same records array, so a cached Block is taken only when
            // it wraps this very group.
            if(cached!=null&&cached.group==group)return cached;
        }
        long head=mix(group.template().hash()^
                Objects.hashCode(group.owner())^
                (long)Objects.hashCode(group.control())<<32);
        long[]hashes=new long[group.size()];
        for(int i=0;i<hashes.length;i++){
            long hash=head;
            for(int j=0;j<16;j++){
                hash=mix(hash^Float.floatToIntBits(
                        group.records()[i*29+j]));
            }
            hashes[i]=hash;
        }
        Block block=new Block(group,hashes,group.extent());
        if(shared)blockCache.put(group.records(),
                new WeakReference<>(block));
        return block;
    }

    /**
     * Requires a delta owned by these instances and keeps the group count of the delta's base.
     * Only the blocks that delta.next reports are replaced; all others are shared with the base.
     */
    ModelInstanceShadows(ModelInstances instances,ModelInstances.PoseDelta delta){
        if(delta==null||!delta.owns(instances)){
            throw new IllegalArgumentException("Foreign model pose proof");
        }
        ModelInstanceShadows base=delta.base().shadows();
        if(instances.groups().size()!=base.blocks.size()){
            throw new IllegalArgumentException(
                    "Pose delta changed model index addresses");
        }
        ArrayList<Block> source=new ArrayList<>(base.blocks);
        boolean sameNodes=true;
        // A known TRUE is carried over and turned to false if a changed block has invalid bounds.
        // Any other base state leaves the value null, so cameraTreeSafe computes it later.
        Boolean treeSafe=Boolean.TRUE.equals(base.treeSafeCache)?Boolean.TRUE:null;
        for(int index=delta.next(0);index>=0;index=delta.next(index+1)){
            Block old=source.get(index);
            Block block=blockFor(instances.groups().get(index),old,false);
            source.set(index,block);
            if(Boolean.TRUE.equals(treeSafe)&&
                    !isValidBounds(block.bounds)){
                treeSafe=false;
            }
            // A changed block that gains or loses bounds changes the set of leaves, which forces
            // the rebuild below instead of a refit.
            if(old.bounds==null!=(block.bounds==null))sameNodes=false;
        }
        blocks=List.copyOf(source);
        allReusable=base.allReusable;
        treeSafeCache=treeSafe;
        if(!sameNodes){
            int[]valid=new int[blocks.size()];int count=0;
            for(int i=0;i<blocks.size();i++)
                if(blocks.get(i).bounds!=null)valid[count++]=i;
            root=buildTree(valid,0,count);
            treeBuildCount.increment();
            poseDeltaFallbackCount.increment();
            return;
        }
        int[]counters=new int[2];
        root=refitPoseDelta(base.root,delta,counters);
        poseDeltaRefitCount.increment();
        poseDeltaVisitedCount.add(counters[0]);
        poseDeltaAllocatedCount.add(counters[1]);
    }

    /**
     * Walks the base tree, returning untouched any subtree whose leaf range the delta does not
     * touch, and rebuilds only the nodes on paths to leaves whose bounds changed. counters[0]
     * counts visited nodes and counters[1] counts allocated nodes.
     */
    private Node refitPoseDelta(Node node,ModelInstances.PoseDelta delta,
                                int[]counters){
        if(node==null)return null;
        counters[0]++;
        if(!delta.touches(node.firstBlock,node.lastBlock))return node;
        if(node.block>=0){
            MeshBounds bounds=blocks.get(node.block).bounds;
            if(Objects.equals(node.bounds,bounds))return node;
            counters[1]++;
            return new Node(bounds,node.block,null,null);
        }
        Node left=refitPoseDelta(node.left,delta,counters);
        Node right=refitPoseDelta(node.right,delta,counters);
        // Unchanged subtrees are returned by identity, so the new tree shares them with the base.
        if(left==node.left&&right==node.right)return node;
        // Internal nodes always have two children here, because buildTree splits two or more
        // leaves into two non-empty halves and mergeNodes joins two non-null nodes, so both
        // results are non-null.
        MeshBounds merged=union(left.bounds,right.bounds);
        counters[1]++;
        return new Node(merged,-1,left,right);
    }

    private static MeshBounds union(MeshBounds left,MeshBounds right){
        return new MeshBounds(Math.min(left.x0(),right.x0()),Math.min(left.y0(),right.y0()),
                Math.min(left.z0(),right.z0()),Math.max(left.x1(),right.x1()),
                Math.max(left.y1(),right.y1()),Math.max(left.z1(),right.z1()));
    }

    /**
     * Either side may be null, as when the refitted tree is empty or no added group has bounds;
     * then the other side is returned as it is.
     */
    private static Node mergeNodes(Node left,Node right){
        if(left==null)return right;
        if(right==null)return left;
        return new Node(union(left.bounds,right.bounds),-1,left,right);
    }

    /**
     * Leaves still hold old indices. A subtree is returned unchanged when changedSlots has no bit
     * inside its leaf range. Example: range 4..9 with bits {2,12} gives nextSetBit(4)=12, which is
     * past 9, so the subtree is skipped. Removed leaves become null, and a parent left with one
     * child collapses to that child.
     */
    private Node refitSparse(Node node,int[] oldToNew,BitSet changedSlots,int[]metrics){
        if(node==null)return null;
        metrics[0]++;
        int changed=changedSlots.nextSetBit(node.firstBlock);
        if(changed<0||changed>node.lastBlock)return node;
        if(node.block>=0){
            int newIndex=oldToNew[node.block];
            if(newIndex<0)return null;
            MeshBounds bounds=blocks.get(newIndex).bounds;
            if(newIndex==node.block&&Objects.equals(node.bounds,bounds))return node;
            metrics[1]++;
            // The leaf is rewritten with its new index, so the tree ends up addressing the new
            // blocks list.
            return new Node(bounds,newIndex,null,null);
        }
        Node left=refitSparse(node.left,oldToNew,changedSlots,metrics);
        Node right=refitSparse(node.right,oldToNew,changedSlots,metrics);
        if(left==null)return right;
        if(right==null)return left;
        if(left==node.left&&right==node.right)return node;
        metrics[1]++;
        return new Node(union(left.bounds,right.bounds),-1,left,right);
    }

    /**
     * Visits every node, which is needed when any bounds changed and no change set is known. It
     * assumes leaf indices and the set of bounded blocks match the previous tree, and allocates
     * only along paths to changed leaves.
     */
    private Node refitNode(Node node,int[]metrics){
        if(node==null)return null;
        metrics[0]++;
        if(node.block>=0){
            MeshBounds bounds=blocks.get(node.block).bounds;
            if(Objects.equals(node.bounds,bounds))return node;
            metrics[1]++;
            return new Node(bounds,node.block,null,null);
        }
        Node left=refitNode(node.left,metrics);
        Node right=refitNode(node.right,metrics);
        if(left==node.left&&right==node.right)return node;
        MeshBounds newBounds=union(left.bounds,right.bounds);
        metrics[1]++;
        return new Node(newBounds,-1,left,right);
    }
    /**
     * Top-down median split: merge the bounds of source[from,to), pick the longest axis, partition
     * around the middle position, and recurse on both halves. Example: five blocks spanning x
     * 0..10, y 0..2 and z 0..3 split on x into halves of 2 and 3.
     */
    private Node buildTree(int[]source,int from,int to){
        if(from==to)return null;
        if(to-from==1){
            int index=source[from];
            return new Node(blocks.get(index).bounds,index,null,null);
        }
        MeshBounds bounds=blocks.get(source[from]).bounds;
        float x0=bounds.x0(),y0=bounds.y0(),z0=bounds.z0();
        float x1=bounds.x1(),y1=bounds.y1(),z1=bounds.z1();
        for(int i=from+1;i<to;i++){
            MeshBounds next=blocks.get(source[i]).bounds;
            x0=Math.min(x0,next.x0());y0=Math.min(y0,next.y0());z0=Math.min(z0,next.z0());
            x1=Math.max(x1,next.x1());y1=Math.max(y1,next.y1());z1=Math.max(z1,next.z1());
        }
        MeshBounds merged=new MeshBounds(x0,y0,z0,x1,y1,z1);
        float sizeX=merged.x1()-merged.x0(),sizeY=merged.y1()-merged.y0(),sizeZ=merged.z1()-merged.z0();
        // Ties prefer x, then y.
        int axis=sizeX>=sizeY&&sizeX>=sizeZ?0:sizeY>=sizeZ?1:2;
        int middle=(from+to)>>>1;
        partition(source,from,to,middle,axis);
        return new Node(merged,-1,buildTree(source,from,middle),buildTree(source,middle,to));
    }
    // quickselect on the axis centre; falls back to a full sort when the budget runs out
    private void partition(int[]source,int from,int to,int middle,int axis){
        // Rounds allowed before the fallback sort are twice the bit length of the range size; a
        // range of 100 has 7 bits, so it gets 14 rounds.
        int budget=2*(32-Integer.numberOfLeadingZeros(to-from));
        while(to-from>1){
            if(budget--==0){
                // The fallback sorts the whole remaining window by centre, which also leaves the
                // middle element in place.
                Integer[]exact=new Integer[to-from];
                for(int i=from;i<to;i++)exact[i-from]=source[i];
                Arrays.sort(exact,Comparator.comparingDouble(
                        index->axisSum(blocks.get(index).bounds,axis)));
                for(int i=from;i<to;i++)source[i]=exact[i-from];
                return;
            }
            // Three-way partition on twice the box centre, the min plus max summed in double.
            // Afterwards [from,lt) is below the pivot, [lt,gt) equals it and [gt,to) is above it.
            double pivot=axisSum(blocks.get(source[(from+to)>>>1]).bounds,axis);
            int lt=from,i=from,gt=to;
            while(i<gt){
                int order=Double.compare(axisSum(blocks.get(source[i]).bounds,axis),pivot);
                if(order<0)swap(source,lt++,i++);
                else if(order>0)swap(source,i,--gt);
                else i++;
            }
            // Continues only in the part that holds middle; when middle falls in the equal band,
            // the split is already in place.
            if(middle<lt)to=lt;else if(middle>=gt)from=gt;else return;
        }
    }
    private static void swap(int[]source,int left,int right){int value=source[left];source[left]=source[right];source[right]=value;}
    private static double axisSum(MeshBounds bounds,int axis){return axis==0?(double)bounds.x0()+bounds.x1():axis==1?(double)bounds.y0()+bounds.y1():(double)bounds.z0()+bounds.z1();}

    /**
     * Clears output, then appends the group of each leaf whose box passes the frustum test and
     * lies within radius of the point; internal nodes are pruned by the same two tests.
     */
    void visible(FrustumIntersection frustum,float x,float y,float z,float radius,
                 List<ModelInstances.Group> output){
        output.clear();collectVisible(root,frustum,x,y,z,radius,output);
    }
    private void collectVisible(Node node,FrustumIntersection frustum,float x,float y,float z,
                                float radius,List<ModelInstances.Group>output){
        if(node==null)return;
        MeshBounds bounds=node.bounds;
        if(!frustum.testAab(bounds.x0(),bounds.y0(),bounds.z0(),bounds.x1(),bounds.y1(),bounds.z1()))return;
        // Per-axis gap from the point to the box, zero when the point lies within the box on that
        // axis. Example: box x 0..10 and x=13 give dx=3.
        float dx=Math.max(Math.max(bounds.x0()-x,x-bounds.x1()),0f);
        float dy=Math.max(Math.max(bounds.y0()-y,y-bounds.y1()),0f);
        float dz=Math.max(Math.max(bounds.z0()-z,z-bounds.z1()),0f);
        // Squares are taken in double; a box exactly at radius distance is kept.
        if((double)dx*dx+(double)dy*dy+(double)dz*dz>(double)radius*radius)return;
        if(node.block>=0)output.add(blocks.get(node.block).group);
        else {collectVisible(node.left,frustum,x,y,z,radius,output);collectVisible(node.right,frustum,x,y,z,radius,output);}
    }

    /**
     * Returns the number of nodes visited, not the number of blocks reported.
     */
    int cameraVisible(FrustumIntersection frustum,CameraVisitor visitor){
        return visitCamera(root,frustum,visitor,false);
    }

    private int visitCamera(Node node,FrustumIntersection frustum,
                            CameraVisitor visitor,boolean inside){
        if(node==null)return 0;
        // Below a node classified -2, children are not classified again and inherit -2; a state of
        // zero or more ends the descent at that node.
        int state=inside?-2:node.bounds.classify(frustum);
        if(state>=0)return 1;
        // Leaves pass their block index and state to the visitor.
        if(node.block>=0){visitor.accept(node.block,state);return 1;}
        boolean childInside=state==-2;
        return 1+visitCamera(node.left,frustum,visitor,childInside)+
                visitCamera(node.right,frustum,visitor,childInside);
    }

    @FunctionalInterface
    interface CameraVisitor{void accept(int block,int state);}

    /**
     * Held weakly, so the cached snapshot lasts only while some caller still holds it.
     */
    private record SnapshotCapture(long revision,WeakReference<Snapshot> value){}

    /**
     * Runs every slice with no deadline.
     */
    Snapshot capture(){
        Capture capture=captureSlices();
        while(!capture.step(Long.MAX_VALUE));
        return capture.result;
    }

    Capture captureSlices(){return new Capture();}

    /**
     * A resumable capture: index is the next block to read, and revision is fixed when the Capture
     * is created.
     */
    final class Capture{
        private final long revision=ModelTexture.availabilityRevision();
        private int index;
        private List<Captured>captured;
        Snapshot result;

        boolean step(long deadline){
            if(result!=null)return true;
            // Reuse is tried only before any block has been read, only when all blocks are
            // reusable, and only when the revision matches both at creation and now.
            if(index==0&&allReusable){
                SnapshotCapture cached=snapshotCache;
                if(cached!=null&&cached.revision==revision&&
                        revision==ModelTexture.availabilityRevision()){
                    Snapshot snapshot=cached.value.get();
                    if(snapshot!=null){
                        synchronized(ModelInstanceShadows.class){snapshotReuses++;}
                        result=snapshot;return true;
                    }
                }
            }
            while(index<blocks.size()){
                // The clock is checked every 16 blocks; returning false leaves index in place so
                // the next step resumes there.
                if((index&15)==0&&System.nanoTime()>=deadline)return false;
                if(captured==null)captured=new ArrayList<>(blocks.size());
                Block block=blocks.get(index++);
                // Each block is captured under the revision current at that moment.
                captured.add(block.capture(ModelTexture.availabilityRevision()));
            }
            result=new Snapshot(captured==null?List.of():List.copyOf(captured),
                    root);captured=null;
            // The result is cached only when the revision has not moved since this capture began.
            if(allReusable&&revision==ModelTexture.availabilityRevision()){
                snapshotCache=new SnapshotCapture(revision,
                        new WeakReference<>(result));
            }
            return true;
        }
    }

    /**
     * captures are indexed like blocks, matching the leaf indices in tree.
     */
    static final class Snapshot{
        private final List<Captured>captures;private final Node tree;
        Snapshot(List<Captured>captures,Node tree){this.captures=captures;this.tree=tree;}
        Cursor cursor(Lights.Light light){return new Cursor(this,light,false);}
        Cursor selection(Lights.Light light){return new Cursor(this,light,true);}
        /**
         * Runs a cursor to completion and combines it with previous: sums and triangles are added,
         * xor values are xored, and the model count is taken from previous.
         */
        LampGeometry.Stamp stamp(Lights.Light light,LampGeometry.Stamp previous){
            Cursor cursor=cursor(light);while(!cursor.step(Long.MAX_VALUE));
            LampGeometry.Stamp current=cursor.result;
            return new LampGeometry.Stamp(previous.sum()+current.sum(),previous.xor()^current.xor(),previous.triangles()+current.triangles(),previous.models());
        }
    }
    /**
     * A resumable depth-first walk with an explicit stack; block and instance record the position
     * inside a leaf when a step returns early.
     */
    static final class Cursor{
        private final Snapshot snapshot;private final Lights.Light light;
        private int block=-1,instance;private int triangles;private int depth;
        private long sum,xor;private final Node[]stack=new Node[64];
        private final List<ModelInstances.Group>selectedGroups;private int lastSelectedBlock=-1;
        LampGeometry.Stamp result;
        Cursor(Snapshot snapshot,Lights.Light light,boolean collectGroups){
            this.snapshot=snapshot;this.light=light;
            selectedGroups=collectGroups?new ArrayList<>():null;
            if(snapshot.tree!=null)stack[depth++]=snapshot.tree;
        }
        /**
         * Available only on a selection cursor, and only after step has finished.
         */
        List<ModelInstances.Group>selected(){
            if(result==null||selectedGroups==null){
                throw new IllegalStateException("Selection is not complete");
            }
            return List.copyOf(selectedGroups);
        }
        boolean step(long deadline){
            int slices=0;
            while(block>=0||depth>0){
                // The clock is checked every 32 iterations; all progress is kept in the fields, so
                // the next step resumes exactly here.
                if((slices++&31)==0&&System.nanoTime()>=deadline)return false;
                if(block<0){
                    Node node=stack[--depth];
                    if(!overlapsLight(node.bounds,light))continue;
                    // Right is pushed before left, so the left child is popped first.
                    if(node.block<0){stack[depth++]=node.right;stack[depth++]=node.left;continue;}
                    block=node.block;instance=0;
                }
                Captured capture=snapshot.captures.get(block);
                Block shadow=capture.block;
                if(capture.triangles==0){block=-1;continue;}
                // lastSelectedBlock keeps a block from being added twice when a step pauses and
                // resumes inside it.
                if(selectedGroups!=null&&lastSelectedBlock!=block){
                    selectedGroups.add(shadow.group);lastSelectedBlock=block;
                }
                while(instance<shadow.hashes.length){
                    if((slices++&31)==0&&System.nanoTime()>=deadline)return false;
                    int current=instance++;
                    if(capture.triangles==0||!overlapsLight(
                            shadow.group.bounds().get(current),light))continue;
                    // Each instance hash is mixed with the block's material hash. Addition and xor
                    // are both order-independent, so the stamp does not depend on traversal order.
                    // Every overlapping instance adds the block's triangle count, so two
                    // overlapping instances of a 12-triangle block add 24.
                    long hash=mix(shadow.hashes[current]^capture.material);
                    sum+=hash;xor^=Long.rotateLeft(hash,23);triangles+=capture.triangles;
                }
                block=-1;instance=0;
            }
            result=new LampGeometry.Stamp(sum,xor,triangles,0);return true;
        }
    }
    /**
     * Compares groups by identity. Each group found in only one of the two indexes reports the
     * bounds of all its instances as changed, while groups present in both report nothing. The
     * same ModelInstances object yields no changes.
     */
    static void changes(ModelInstances old,ModelInstances next,LampGeometry.Changes changes){
        if(old==next)return;
        Set<ModelInstances.Group>oldGroups=Collections.newSetFromMap(
                new IdentityHashMap<>());
        oldGroups.addAll(old.groups());
        for(ModelInstances.Group group:next.groups()){
            if(!oldGroups.remove(group))addChanges(group,changes);
        }
        for(ModelInstances.Group group:oldGroups)addChanges(group,changes);
    }
    private static void addChanges(ModelInstances.Group group,LampGeometry.Changes changes){
        for(MeshBounds bounds:group.bounds()){
            changes.add(bounds.x0(),bounds.y0(),bounds.z0(),bounds.x1(),
                    bounds.y1(),bounds.z1());
        }
    }
    /**
     * Uses the same closest-point distance as collectVisible; a box just touching the light's
     * radius counts as overlapping.
     */
    private static boolean overlapsLight(MeshBounds bounds,Lights.Light light){
        float dx=Math.max(Math.max(bounds.x0()-light.x(),light.x()-bounds.x1()),0f);
        float dy=Math.max(Math.max(bounds.y0()-light.y(),light.y()-bounds.y1()),0f);
        float dz=Math.max(Math.max(bounds.z0()-light.z(),light.z()-bounds.z1()),0f);
        return (double)dx*dx+(double)dy*dy+(double)dz*dz<=
                (double)light.radius()*light.radius();
    }
    /**
     * Alternates xor-shifts with multiplications by odd constants, so close inputs give widely
     * different outputs and equal inputs always give the same hash.
     */
    private static long mix(long value){value=(value^(value>>>30))*-4658895280553007687L;value=(value^(value>>>27))*-7723592293110705685L;return value^(value>>>31);}
}

// Stand-in for BaseRecyclerViewAdapterHelper's BaseSectionQuickAdapter (no registry serves the library):
// rows whose SectionEntity.isHeader is set use the section head layout and convertHead.
package com.chad.library.adapter.base;

import com.chad.library.adapter.base.entity.SectionEntity;

import java.util.List;

public abstract class BaseSectionQuickAdapter<T extends SectionEntity, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {

    protected static final int SECTION_HEADER_VIEW = 0x00000444;
    protected int mSectionHeadResId;

    public BaseSectionQuickAdapter(int layoutResId, int sectionHeadResId, List<T> data) {
        super(layoutResId, data);
        mSectionHeadResId = sectionHeadResId;
    }

    protected abstract void convertHead(K helper, T item);

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isHeader ? SECTION_HEADER_VIEW : 0;
    }

    @Override
    protected int getLayoutId(int viewType) {
        return viewType == SECTION_HEADER_VIEW ? mSectionHeadResId : mLayoutResId;
    }

    /**
     * Unlike the library, header rows are not made to span the full width in grid or staggered
     * layouts.
     */
    @Override
    protected void bind(K holder, T item, int position) {
        if (item.isHeader) {
            convertHead(holder, item);
        } else {
            convert(holder, item, position);
        }
    }
}

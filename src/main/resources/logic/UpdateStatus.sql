update t_paper set f_sync_state = '已同步' where id = :id

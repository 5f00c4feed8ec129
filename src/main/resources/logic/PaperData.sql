select p.id, p.f_area_code, p.f_userinfo_code, p.f_filialeid, p.f_isicmeter, p.f_checker_name,
       to_char(p.f_offsite_time, 'YYYY-MM-DD HH24:MI:SS') as f_offsite_time,
       p.f_meterselltype, p.f_metertype,
       coalesce((select json_agg(json_build_object(
                    'f_device_type', d.f_device_type,
                    'f_items', coalesce((select json_agg(json_build_object(
                                            'f_item_name', i.f_item_name,
                                            'f_item_value', i.f_item_value) order by i.id)
                                         from t_item i where i.f_device_id = d.id), '[]'::json))
                    order by d.id)
                 from t_device d where d.f_paper_id = p.id), '[]'::json) as f_devices
from t_paper p
where p.f_sync_state = '未同步'
order by p.id
